/*
 * Common base for servlets. init reads the servletMapping parameter once, and the getters fetch
 * the runtime manager and request helper from servlet-context attributes, returning null if those
 * attributes are not set.
 */
package com.cyderex.struts.servlets;

import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.LogFactory;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServlet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Base of the application's servlets other than the action servlet: the path the servlet is
 * mapped to (init parameter "servletMapping", e.g. "/resources"; without a leading "/") and
 * the runtime manager the RTX plug-in published, and the servlet's log.
 */
public abstract class AbstractWRServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected String servletMapping;

	/**
	 * Named after the concrete subclass, because getClass() runs on the instance.
	 */
	protected final Log log = LogFactory.getLog(getClass());

	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		// A missing parameter becomes an empty string and one leading slash is dropped, so
		// "/resources" gives "resources".
		servletMapping = StringUtils.removeStart(StringUtils.defaultString(conf.getInitParameter("servletMapping")), "/");
	}

	protected RTXManager getRTXManager() {
		return (RTXManager) getServletContext().getAttribute("com.cyderex.struts.RTX");
	}

	protected HttpRequestHelper getHttpRequestHelper() {
		return (HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
	}

	/** Tells browsers and proxies to keep no copy of the response. */
	protected void setNoCacheHeaders(HttpServletResponse response) {
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache,no-store,max-age=0");
		// Expires is set to one millisecond after the epoch, a time long past, so the response
		// counts as already expired.
		response.setDateHeader("Expires", 1);
	}
}
