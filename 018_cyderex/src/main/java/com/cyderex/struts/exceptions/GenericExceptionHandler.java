/*
 * Struts exception handler that stores the exception under the request attribute ErrorInterpreter
 * reads first. Requests flagged for SOAP or REST go to their fault forwards. Otherwise the model
 * service supplies the error page for the module, and the request is forwarded to it without a
 * redirect.
 */
package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModuleContext;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

public class GenericExceptionHandler extends ExceptionHandler{

	public ActionForward execute(Exception ex, ExceptionConfig ae, ActionMapping mapping,
			ActionForm formInstance, HttpServletRequest request, HttpServletResponse response) throws ServletException {
		request.setAttribute("org.apache.struts.action.EXCEPTION", ex);
		// The SOAP flag is tested before the REST flag, so it wins if both are set.
		if(Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"))){
			return mapping.findForward("soapFault");
		}
		if(Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REST_MODE"))){
			return mapping.findForward("restFault");
		}
		String moduleId = getId(mapping, request);
		try {
			RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
			ModuleContext moduleContext = (ModuleContext) request.getAttribute("mc");
			String errorPage = mgr.getModelService().getErrorPage(moduleId, moduleContext);
			// The second argument false means a server-side forward, so the exception attribute
			// set above stays visible to the error page.
			return new ActionForward("/" + errorPage, false);
		}catch (Exception e) {
			// Any failure, including a missing manager in the servlet context, is wrapped with the
			// module id.
			throw new ServletException("Unable to determine the error page for module '" + 
					moduleId + "'", e);
		}
	}

	/**
	 * The module id is the mapping parameter up to its first underscore: "orders_list" gives
	 * "orders". A parameter starting with '_' is kept whole, and an empty or missing one gives
	 * null.
	 */
	private String getId(ActionMapping mapping, HttpServletRequest request) {
		String parameter = mapping != null ? mapping.getParameter() : null;
		if(parameter != null && parameter.indexOf("_") > 0) {
			parameter = StringUtils.substringBefore(parameter, "_");
		}
		return StringUtils.defaultIfEmpty(parameter, null);
	}
}
