package com.cyderex.struts.chain.commands;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.chain.commands.servlet.ValidateActionForm;
import org.apache.struts.chain.contexts.ActionContext;
import org.apache.struts.chain.contexts.ServletActionContext;
import org.apache.struts.config.ActionConfig;

/**
 * Delegates to the form's own validate method. It assumes a servlet context and an ActionMapping
 * config; any other types throw ClassCastException.
 */
public class WRValidateActionForm extends ValidateActionForm {

    /**
     * Perform input validation on the form bean.
     *
     * @param ctx The action context for the current request
     * @param config The action mapping for the current request
     * @param form The form bean for the current request
     */
    protected ActionErrors validate(ActionContext ctx, ActionConfig config, 
                                    ActionForm form) {

        ServletActionContext c = (ServletActionContext) ctx;
        return (form.validate((ActionMapping) config, c.getRequest()));
    }

}
