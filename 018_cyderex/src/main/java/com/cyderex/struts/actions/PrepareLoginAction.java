package com.cyderex.struts.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action to prepare login.
 */
public class PrepareLoginAction extends AbstractWRAction {
	
	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Get lastURL from request and set it into the form
		String lastURL = (String) request.getAttribute("lastURL");
		
		// lastURL is set only when present, so the login form can return the user to the page that
		// required login.
		if(lastURL!=null) PropertyUtils.setProperty(form, "lastURL", lastURL);
		logDebug(new StringBuffer("Preparing login for URL: ").append(lastURL).toString(), mapping);
		
		// Forward to the specified resource
		return new ActionForward((String) request.getAttribute("LOGIN_FORWARD_PARAMETER"), false);
	}

}
