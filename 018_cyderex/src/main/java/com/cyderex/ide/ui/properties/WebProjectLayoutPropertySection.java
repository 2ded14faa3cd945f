/*
 * Web model layout section that redirects writes from a selected web project to its web model
 * before building the command, matching how its parent reads values.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebProject;

import org.eclipse.gef.commands.Command;

public class WebProjectLayoutPropertySection extends
        WebModelLayoutPropertySection {
    
    @Override
    public Command getCommand(String qname, IMFElement model, Object value,
            boolean isSingleModel) {
        if(model instanceof IWebProject)
            model =((IWebProject) model).getWebModel();
        return super.getCommand(qname, model, value, isSingleModel);
    }

}
