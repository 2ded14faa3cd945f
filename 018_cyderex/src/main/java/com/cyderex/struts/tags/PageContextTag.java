/*
 * Records, in the HTTP session context, the current page-context values of the page's container
 * parameters, keyed "WR_AJAX_PAGE_CONTEXT." plus the page id. getParameterNames collects the
 * parameter names from the page's parameter service and, if present, from its master page. It
 * takes the master page's module context from the request's PAGE_CONTEXT attribute.
 * getSessionContext creates the session context map on first use.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PageContextTag  extends TagSupport {

	private static final long serialVersionUID = 1L;

	private String page;

	public void setPage(String page) {
		this.page = page;
	}

	public int doStartTag() throws JspException {

		// The page id attribute is set only when a page was given; the session key below is built
		// from page regardless.
		if(page!=null)
			pageContext.setAttribute("com.cyderex.struts.PAGE_ID", page);

		// Values are read from page attributes. Missing ones are stored as null, so each name is
		// still present as a key.
		Map ajaxPageContext = new HashMap();
		Iterator iter = getParameterNames().iterator();
		while (iter .hasNext()) {
			String param = (String) iter.next();
			ajaxPageContext.put(param, pageContext.getAttribute(param));
		}

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// Each render replaces the previous snapshot for the same page.
		getSessionContext(request.getSession()).put(new StringBuffer("WR_AJAX_PAGE_CONTEXT.").append(page).toString(),
				ajaxPageContext);

		// The tag has no body output; its only effects are the page attribute and the session
		// entry.
		return Tag.SKIP_BODY;
	}

	public void release() {

		page = null;

		super.release();
	}

	private Set getParameterNames() throws JspException {
		try {
			HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
			RTXManager rtx = (RTXManager) pageContext.getServletContext().getAttribute("com.cyderex.struts.RTX");

			// A LinkedHashSet keeps names unique in insertion order.
			Set params = new LinkedHashSet();
			RTXPageService pageService = rtx.getPageService(page);
			RTXParameterService paramService = rtx.getParameterService(pageService.getId());
			params.addAll(paramService.getContainerParameterNames());
			// Removal applies per service: a name excluded by the page's forms is added back if it
			// is a container parameter of the master page.
			params.removeAll(paramService.getPreservedByFormsParameterNames());

			Map localContext = (Map)request.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			ModuleContext moduleContext = (ModuleContext) localContext.get("mc");
			RTXPageService mpService = pageService.getMasterPageService(moduleContext);
			if(mpService != null) {
				paramService = rtx.getParameterService(mpService.getId());
				params.addAll(paramService.getContainerParameterNames());
				params.removeAll(paramService.getPreservedByFormsParameterNames());
			}

			return params;

		} catch (RTXException e) {
			throw new JspException(e);

		}
	}

    /**
     * The session context is created lazily and stored, so later tags and requests in this session
     * share the same map.
     */
    private Map getSessionContext(HttpSession httpSession) {
        Map sessionContext = (Map) httpSession.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
        if (sessionContext == null) {
        	sessionContext = ContextFactory.createNewSessionContext();
        	httpSession.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
        }
        return sessionContext;
    }
}
