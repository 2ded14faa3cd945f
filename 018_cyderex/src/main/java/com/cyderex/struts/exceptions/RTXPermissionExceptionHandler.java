/*
 * Struts handler for permission failures: it asks the model service for the module's login page
 * and stores it in the request as LOGIN_FORWARD_PARAMETER. It then forwards to the prepareLogin
 * action, using the servlet context's configured URL extension. When no extension is set, the
 * target is "/prepareLogin.do". Any failure while finding the page becomes a ServletException
 * naming the module.
 */
package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModuleContext;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;

public class RTXPermissionExceptionHandler extends ExceptionHandler {

	public ActionForward execute(Exception ex, ExceptionConfig ae, ActionMapping mapping,
			ActionForm formInstance, HttpServletRequest request, HttpServletResponse response)
			throws ServletException {
		String moduleId = getId(mapping, request);
		try {
			RTXManager mgr = (RTXManager) request.getSession().getServletContext().getAttribute(
					"com.cyderex.struts.RTX");
			ModuleContext moduleContext = (ModuleContext) request.getAttribute("mc");
			String loginPage = mgr.getModelService().getLoginPage(moduleId, moduleContext);
			// The login page is kept in the request rather than forwarded to directly, so the
			// prepareLogin action can read it.
			request.setAttribute("LOGIN_FORWARD_PARAMETER", "/" + loginPage);
			ServletContext servletContext = request.getSession().getServletContext();
			String urlExt = (String) servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY");
			return new ActionForward("/prepareLogin" + StringUtils.defaultIfEmpty(urlExt, ".do"),
					false);
		} catch (Exception e) {
			throw new ServletException(
					"Unable to determine the login page for protected module '" + moduleId + "'", e);
		}

	}

	private String getId(ActionMapping mapping, HttpServletRequest request) {
		// The module id is the parameter before its first underscore; "admin_edit" gives "admin",
		// and an empty parameter gives null.
		String parameter = mapping.getParameter();
		if (parameter != null && parameter.indexOf("_") > 0) {
			parameter = StringUtils.substringBefore(parameter, "_");
		}
		return StringUtils.defaultIfEmpty(parameter, null);
	}

}
