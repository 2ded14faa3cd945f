package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.FormHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.WRPageFormBean;
import com.cyderex.struts.chain.ChainHelper;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class is shared among all pages and it is in charge of: - initializing the
 * request data - invoking the unit services for a certain page identifier - selecting the
 * right JSP page partial - redirecting the user to another page in order to prevent page
 * refreshes
 */
public class PageAction extends AbstractWRAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 * org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Retrieve the page identifier from the action mapping
		String pageId = getId(mapping);
		logDebug(new StringBuffer("================== Entering Page Action - PageID: ").append(pageId)
				.append(" ==================").toString(), mapping);

		// Initialize the page context
		Map pageContext = getPageContext(request);
		// RESTORE_CONTEXT is copied into the page context because localize() reads it there. When
		// it is true, the form bean is not filled from page context values.
		pageContext.put("com.cyderex.rtx.RESTORE_CONTEXT", request.getAttribute("com.cyderex.rtx.RESTORE_CONTEXT"));
		pageContext.put("com.cyderex.rtx.CURRENT_PAGE_ID", pageId);

		// Retrieve useful web container objects
		HttpSession httpSession = request.getSession();
		ServletContext servletContext = httpSession.getServletContext();

		// Initialize the session context
		Map sessionContext = getSessionContext(request);
		CookiesHelper.initSessionContext(request, response);

		// Retrieve the page service for the given page identifier
		RTXManager rtx = getRTXManager();
		RTXPageService pageService = rtx.getPageService(pageId);
		pageContext.put("com.cyderex.rtx.PAGE_SERVICE", pageService);

		// Retrieve the RTXParameterService for the given page service identifier
		RTXParameterService pageParamService = (RTXParameterService) rtx.getService(pageId + ".params");

		// Retrieve the helper for HTTP requests
		HttpRequestHelper httpRequestHelper = getHttpRequestHelper();

		// Initialize local variables
		boolean forwarding = Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.FORWARD"));
		boolean soapMode = Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"));
		boolean useAbsoluteURL = Boolean.TRUE.equals(servletContext
				.getAttribute("com.cyderex.struts.USE_ABSOLUTE_URL"));
		String startPageId = httpRequestHelper.computeStartPage(request);

		// Manage the module context
		ModuleContext moduleContext = getModuleContext(request, mapping);
		// The module context is published thread-locally so unit services can read it. An
		// operation chain later replaces it with the chain's own context.
		ThreadLocalContext.setValue("mc", moduleContext);

		// Store the link identifier in the page context in order to make it
		// available to unit services
		String linkId = getRequestAttributeOrParameter(request, "link");
		if (!StringUtils.isBlank(linkId)) {
			pageContext.put("link", linkId);
		}
		// A failed validation skips the Ajax page-context bookkeeping and the popup handling
		// below. The page is then redisplayed in the state it already had.
		boolean validationFailed = "validation-failed".equals(linkId);

		// Check if the current request parameters contain the directives used for the
		// Ajax support
		boolean openPopup = "true".equals(getRequestAttributeOrParameter(request, "openAjaxPopup"));
		boolean closePopup = "true".equals(getRequestAttributeOrParameter(request, "closeAjaxPopup"));
		// A request counts as an Ajax intra-page link only if it targets the page it started from,
		// or if it closes a popup over that page.
		boolean ajaxIntraPageLink = "true".equals(getRequestAttributeOrParameter(request, "ajax"))
				&& (pageId.equals(startPageId) || closePopup);

		// Compute whether the current page should be reloaded (i.e. redirect instruction)
		// The page must be reloaded only if we are forwarding to this page from another
		// action, but not in SOAP mode and not if the page is invoked with the ajax
		// directive
		boolean performRedirect = forwarding && !soapMode && !ajaxIntraPageLink;
		// Exposes the redirect decision to later request processing under this attribute.
		request.setAttribute("com.cyderex.struts.REDIRECT", performRedirect);

		if (!validationFailed) {
			// If there is an AJAX intra page link, retrieve the page context stored in the
			// session and merge it with the local page context (this was stored during the
			// previous AJAX link); otherwise remove the page context in order to not pollute
			// the session context
			if (ajaxIntraPageLink) {
				// The saved Ajax context is keyed per page, e.g. "WR_AJAX_PAGE_CONTEXT.page1". Its
				// values are merged over what is already in the page context.
				Map ajaxPageContext = (Map) sessionContext.get("WR_AJAX_PAGE_CONTEXT." + pageId);
				if (ajaxPageContext != null) {
					pageContext.putAll(ajaxPageContext);
				}
				pageContext.put("com.cyderex.rtx.AJAX_INTRA_PAGE_KEY", true);
				// Extract the conditions to re-calculate them in case of ajax intra-page-link.
				pageContext.put("conditions", getRequestAttributeOrParameter(request, "conditions"));
			} else {
				// Any non-Ajax visit drops the saved Ajax context, so a later Ajax link cannot
				// pick up stale values.
				sessionContext.remove("WR_AJAX_PAGE_CONTEXT." + pageId);
			}
			// If a popup is being closed then also remove the page context of the
			// underlying page
			if (closePopup && !pageId.equals(startPageId)) {
				// Closing a popup also discards the saved context of the page underneath it.
				sessionContext.remove("WR_AJAX_PAGE_CONTEXT." + startPageId);
			}
		}

		// Check preconditions on the required protocol
		// Refuse the access if the page is secure, but the current request is not
		// encrypted and not forwarded
		boolean secure = pageService.isSecure()
				|| (moduleContext != null && moduleContext.isSecure());
		// Forwarded requests are exempt from this check. The redirect built later switches to an
		// absolute URL with the secure scheme instead.
		if (secure && !request.isSecure() && !forwarding) {
			throw new WRSecurityException(new StringBuffer("Unable to access the secure page '")
					.append(pageId).append("' with an unsecure HTTP request").toString());
		}

		// Store special request data in the page context
		storeRemoteAddress(pageContext, request);
		pageContext.put("HTTP_SERVLET_REQUEST", request);
		pageContext.put("HTTP_SERVLET_RESPONSE", response);
		// NOTE: the following attributes are stored as well because external components may
		// expect to find them
		pageContext.put("http-servlet-request", request);
		pageContext.put("http-servlet-response", response);
		pageContext.put("com.cyderex.rtx.PAGE_FORM_BEAN", form);

		// Check the request CRC only if URL protection is enabled
		if (SecurityHelper.protectURLs(servletContext)) {
			httpRequestHelper.checkCRC(request.getQueryString(), request);
		}

		// Store relevant request data into the page context by inspecting the page partials
		Set paramNames = new HashSet(pageParamService.getContainerParameterNames());
		RTXPageService mpService = pageService.getMasterPageService(moduleContext);
		if (mpService != null) {
			paramNames.addAll(rtx.getParameterService(mpService.getId())
					.getContainerParameterNames());
		}
		pageContext.putAll(httpRequestHelper.extractParameters(paramNames, request, mapping));

		// Restore context from redirect using the query string
		String queryString = BeanHelper.asString(httpSession.getAttribute(linkId));
		// When an earlier redirect was too long, its query string was stored in the session under
		// "<link>.redirect". The redirected URL carries that suffixed link id, so the same key is
		// read back here. Example: link "ln1" is stored as "ln1.redirect".
		if (!StringUtils.isBlank(queryString)) {
			pageContext.putAll(httpRequestHelper.extractQueryParameters(queryString, request));
		}

		// Provide some fixes if a chained operation sequence has been executed
		Map operationContext = (Map) request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		// Values left by a chained operation are put after the request values, so they override
		// them for the same names.
		if (operationContext != null) {
			Iterator i = paramNames.iterator();
			while (i.hasNext()) {
				String paramName = (String) i.next();
				Object value = operationContext.get(paramName);
				if (value != null) {
					if (LOG.isDebugEnabled()) {
						logDebug(new StringBuffer().append(paramName).append("=")
								.append(computeLogMessage(value, 300)).toString(), mapping);
					}
					pageContext.put(paramName, value);
				}
			}
			// Store the global preserved parameters to the context as well
			Set globalPreservedParameters = getRTXManager().getModelService()
					.getGlobalPreservedParameters();
			for (Iterator iterator = globalPreservedParameters.iterator(); iterator.hasNext();) {
				String paramName = (String) iterator.next();
				Object value = operationContext.get(paramName);
				if (value != null) {
					if (LOG.isDebugEnabled()) {
						logDebug(new StringBuffer().append(paramName).append("=")
								.append(computeLogMessage(value, 300)).toString(), mapping);
					}
					pageContext.put(paramName, value);
				}
			}
			// Override also the link and module context identifiers since they are computed in
			// a previous stage of the chained operation
			linkId = BeanHelper.asString(operationContext.get("link"));
			if (linkId != null) {
				pageContext.put("link", linkId);
			}
			pageContext.put(RTXConstants.OPERATION_CHAIN_TRANSPORT_LINKS,
					operationContext.get(RTXConstants.OPERATION_CHAIN_TRANSPORT_LINKS));
			// The chain's module context (possibly null) replaces the one computed from this
			// request, both locally and thread-locally.
			moduleContext = (ModuleContext) operationContext.get("mc");
			ThreadLocalContext.setValue("mc", moduleContext);
		} else {
			// Store global preserved parameters into the page context by inspecting them
			// from the request.
			pageContext.putAll(httpRequestHelper.extractGlobalPreservedParameters(request, mapping));
			// Store session parameters into the session context by inspecting
			// them from the request
			Set sessionParamNames = rtx.getModelService().getSessionParamNames();
			sessionContext
					.putAll(httpRequestHelper.extractParameters(sessionParamNames, request, mapping));
		}

		// Store the module context both in the request and in the page context
		request.setAttribute("mc", moduleContext);
		pageContext.put("mc", moduleContext);

		// Update the value of the changed alternatives and store them in the page context
		// The value can be found either in the request attribute (previous request) or stored
		// in the page context due to an operation chain. Convert the value to a set of
		// alternative identifiers
		Object changedAlts = getRequestAttributeOrParameter(request, "changedAlts");
		// The request value wins. An empty value falls back to whatever the page context already
		// holds, such as restored Ajax or chain values.
		if (changedAlts == null || "".equals(changedAlts)) {
			changedAlts = pageContext.get("changedAlts");
		}
		Set changedAlternatives = new HashSet();
		if (changedAlts instanceof String) {
			// Each '_' and '|' character is a separator, so "a1_a2|a3" yields {a1, a2, a3}.
			changedAlternatives.addAll(Arrays.asList(StringUtils.split(changedAlts.toString(),
					"_|")));
		} else if (changedAlts instanceof Collection) {
			changedAlternatives.addAll((Collection) changedAlts);
		} else if (changedAlts instanceof Object[]) {
			changedAlternatives.addAll(Arrays.asList((Object[]) changedAlts));
		}
		pageContext.put("changedAlts", changedAlternatives);

		// Resolve the state of the Ajax popups and store it into the page context
		String popups = BeanHelper.asString(getRequestAttributeOrParameter(request,
				"osp"));
		if (!validationFailed) {
			// Handle ajax-popup closing
			if (!performRedirect && closePopup) {
				String pPage = null;
				// Remove the trailing Ajax popup identifier from the list of popups
				if (!StringUtils.isBlank(popups)) {
					// "osp" is a '|'-separated stack of open popups, and the last entry is the one
					// being closed. Example: "p1|p2.x" leaves "p1" and yields pPage "p2.x".
					List popupIds = new ArrayList(Arrays.asList(StringUtils.split(popups, "|")));
					pPage = (String) popupIds.remove(popupIds.size() - 1);
					popups = StringUtils.join(popupIds, "|");
					pageContext.put("osp", popups);
				}
				// Ajax forwarding, do nothing
				if ("true".equals(request.getAttribute("com.cyderex.struts.AJAX_FORWARD"))) {
					request.removeAttribute("com.cyderex.struts.AJAX_FORWARD");
				} else if (!StringUtils.isBlank(pPage) && !StringUtils.isBlank(linkId)
						&& !"impl".equals(linkId)) {
					RTXLinkService linkService = rtx.getLinkService(linkId);
					RTXService targetService = rtx.getService(linkService.getLinkInfo().getTargetId());
					// Forward to the previous page of the underlying page
					if (targetService instanceof RTXPageService && ((RTXPageService) targetService).isMasterPageService()) {
						request.setAttribute("com.cyderex.struts.AJAX_FORWARD", "true");
						// An entry like "p2.x" holds a page id and a module context value. The
						// check needs at least one character before the dot.
						if (pPage.indexOf(".") > 0) {
							moduleContext = ModuleContext.provideNew(StringUtils.substringAfter(pPage, "."), rtx);
							request.setAttribute("mc", moduleContext);
							if (operationContext != null) {
								operationContext.put("mc", moduleContext);
							}
							pPage = StringUtils.substringBefore(pPage, ".");
						}
						String path = StringUtils.defaultIfEmpty(rtx.getModelService().getURLName(pPage), pPage);
						ThreadLocalContext.popService();
						// This is a server-side forward, not a redirect, so the request attributes
						// set above reach the underlying page.
						return new ActionForward("/" + path + getURLExtension(servletContext), false);
					}
				}
			}
			// Add to popups the start page context only if not already in the current 
			// value of the popups parameter and openAjaxPopup is true.
			if (openPopup) {
				popups = StringUtils.defaultString(popups);
				ModuleContext startModuleContext = null;

				// The start page is added only when the stack does not already begin with it. This
				// prevents duplicate entries when a popup is reopened.
				if (!popups.startsWith(startPageId)) {
					// Place in the startModuleContext the startPage moduleContext
					// (generic module context extracted by the smc request attribute)
					// that will be used if the destinationPage moduleContext is empty
					if (!"".equals(popups))
						popups = popups + "|";
					else if (moduleContext == null || moduleContext.isEmpty())
						startModuleContext = (ModuleContext) request.getAttribute("smc");

					popups = popups + startPageId;
					if (startModuleContext != null
							&& !startModuleContext.isEmpty()
							&& startModuleContext.contextChanged(pageService)) {
						popups = popups
								+ "."
								+ startModuleContext
										.getContextValue(".");
					}
				}
				pageContext.put("osp", popups);
			}
		}

		// Update the context to handle the page invocation before the unit service
		// computation
		updateContext(pageContext, sessionContext, false, request);

		// If the page must be reloaded, compute it in refresh form bean mode and mark the
		// link as a redirect
		if (performRedirect) {
			// Refresh form bean mode is active only for this one computation, and the finally
			// block always clears it.
			pageContext.put("REFRESH_FORM_BEAN_MODE", Boolean.TRUE);
			try {
				// NOTE: to execute the page we need to set a proper thread local service in
				// order
				// to correctly invoke the units
				ThreadLocalContext.pushService(pageId);
				pageService.computePage(pageContext, sessionContext);
				// The ".redirect" suffix lets the redirected request locate the session entry
				// saved under the same key.
				pageContext.put("link", pageContext.get("link") + ".redirect");
			} finally {
				pageContext.remove("REFRESH_FORM_BEAN_MODE");
				ThreadLocalContext.popService();
			}
		}

		// Compute the URL used to forward the request
		String lastURL = computeLastURL(pageContext, paramNames, mapping, form, request);

		// Save the last URL inside the form bean, if any
		WRPageFormBean formBean = (WRPageFormBean) form;
		if (formBean != null) {
			formBean.set("lastURL", lastURL);
		}
		request.setAttribute("lastURL", lastURL);
		logDebug(new StringBuffer("lastURL: ").append(lastURL).toString(), mapping);

		// If the forward is actually a redirect, recompute the URL using only the
		// non-ajax parameters
		if (performRedirect) {
			// Compute the set of names of the non-ajax parameters
			Set nonAjaxParamNames = pageParamService.getContainerNonAjaxParameterNames();
			if (mpService != null) {
				nonAjaxParamNames.addAll(rtx.getParameterService(mpService.getId())
						.getContainerNonAjaxParameterNames());
			}
			if (nonAjaxParamNames != paramNames) {
				lastURL = computeLastURL(pageContext, nonAjaxParamNames, mapping, form, request);
			}

			// If the lastURL is longer than the configured maximum (2045 by default), store
			// its query string in the session and redirect using only the link and module
			// context parameters
			int redirectURLMaxLength = NumberUtils.toInt((String) rtx.getConfigurationProperties().get("redirectURLMaxLength"), 2045);
			// Only the part after the last '?' is stored. The redirect URL then keeps just "link"
			// and "mc", and the next request restores the rest from the session.
			if (lastURL.length() > redirectURLMaxLength) {
				// The redirect link is stored into the session with the aim to clean it after
				// the page load
				httpSession.setAttribute(linkId + ".redirect",
						StringUtils.substringAfterLast(lastURL, "?"));
				// Overrides the last URL with a new URL filled with only the link and module
				// context identifier
				Set lastURLParams = new HashSet();
				lastURLParams.add("link");
				lastURLParams.add("mc");
				lastURL = computeLastURL(pageContext, lastURLParams, mapping, form, request);
			} else {
				// The redirect link must not be stored into the session anymore (this could
				// happen if the link is long for the first page load and decreasing for the
				// following page loads)
				httpSession.removeAttribute(linkId + ".redirect");
			}

			// If the request is becoming secure/unsecure, transform the relative URL into an
			// absolute URL by adding the protocol, server name and context
			if (request.isSecure() != secure || useAbsoluteURL) {
				String baseURL = httpRequestHelper.getAbsoluteURLContext(secure, request);
				lastURL = new StringBuffer(String.valueOf(baseURL)).append('/')
						.append(StringUtils.removeStart(lastURL, "/")).toString();
				if (formBean != null) {
					formBean.set("lastURL", lastURL);
				}
			}
			// When the action completes successfully, redirect to the page using the last URL
			logDebug(new StringBuffer("Redirecting to: ").append(lastURL).toString(), mapping);
			return new ActionForward(lastURL, true);
		}

		// If the request is not a chain redirect, redirect to the last URL
		if (!ChainHelper.isRedirect(request)) {
			// Outside a chain redirect, the response is redirected to lastURL and the page is not
			// rendered here.
			return ChainHelper.redirect(response, lastURL);
		}

		// Perform a new page service computation with another page context, to check whether
		// some group parameters have been changed.
		pageContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request
				.getLocales()));

		// This context is taken before the first computation. It becomes the page context if the
		// group changes, so the recomputation does not start from the first pass's results.
		Map originalPageContext = ContextFactory.createNewLocalContext(pageContext);
		Object groupCtxParamValue = sessionContext.get("GroupCtxParam");
		try {
			// NOTE: to execute the page we need to set a proper thread local service in order
			// to correctly invoke the units
			ThreadLocalContext.pushService(pageId);
			pageService.computePage(pageContext, sessionContext);
		} finally {
			ThreadLocalContext.popService();
		}

		Object newGroupCtxParamValue = sessionContext.get("GroupCtxParam");
		if (!ObjectUtils.equals(newGroupCtxParamValue, groupCtxParamValue)) {
			// If the group changes, recompute the page.
			if (groupCtxParamValue != null || !"0".equals(newGroupCtxParamValue)) {
				logDebug("Group changed: recomputing the page", mapping);
				pageContext = originalPageContext;
				pageContext.put("com.cyderex.rtx.CURRENT_GROUP_CHANGED", Boolean.TRUE);
				try {
					// NOTE: to execute the page we need to set a proper thread local service in
					// order to correctly invoke the units
					ThreadLocalContext.pushService(pageId);
					pageService.computePage(pageContext, sessionContext);
				} finally {
					pageContext.remove("com.cyderex.rtx.CURRENT_GROUP_CHANGED");
					ThreadLocalContext.popService();
				}
			}
		}

		// Update the context to handle the page rendering after the unit service computation
		updateContext(pageContext, sessionContext, true, request);

		// Fill the pageForm's properties and localize them
		localize(pageContext, sessionContext, mapping, form, request, response);

		// Store elements in the request in order to make them available to JSP pages
		request.setAttribute("com.cyderex.struts.PAGE_CONTEXT", pageContext);
		request.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);

		// Compute the right partial according to the properties: - pageId
		// (pageidentifier.jsp if Ajax is not applied, pageidentifier_ajax.jsp otherwise)
		String path = "/" + pageId;
		if (moduleContext != null) {
			path += moduleContext.getJspPageContextSuffix();
		}
		// The "_ajax" partial is used for intra-page Ajax links. It is not used when a popup is
		// being opened, unless validation failed. Example: "/page1" + suffix + "_ajax.jsp".
		if (ajaxIntraPageLink && (!openPopup || validationFailed)) {
			path += "_ajax";
		}
		path += ".jsp";
		logDebug(new StringBuffer("Page Forward:").append(path).toString(), mapping);

		// Perform the forward
		logDebug("================== Leaving Page Action ==================", mapping);
		return new ActionForward(path);
	}

	/**
	 * Fill the pageForm properties with page context values and localize them.
	 * 
	 * @param pageContext The page context map.
	 * @param sessionContext The session context map.
	 * @param mapping The actionMapping.
	 * @param form The form bean.
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @throws Exception If the localization fails.
	 */
	protected void localize(Map pageContext, Map sessionContext, ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// When restoring context, only the locale is set, and the form keeps its restored values.
		boolean restoreContext = Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"));
		String pageId = getId(mapping);
		// Compute current locale using the localization service
		RTXLocalizationService i18nService = getRTXManager().getLocalizationService();
		Locale locale = i18nService.getLocale(pageId,
				(List) pageContext.get("USER_PREFERRED_LOCALES"),
				pageContext, sessionContext);
		pageContext.put("com.cyderex.struts.LOCALE", locale);
		// Store the session locale: this value is used by Struts
		request.getSession().setAttribute(Globals.LOCALE_KEY, locale);
		request.setAttribute("com.cyderex.struts.LOCALE", locale);
		// Store the response locale
		response.setLocale(locale);
		// If is restoring context, it is not necessary to fill the pageForm with page context
		// values
		if (restoreContext) {
			return;
		}
		if (form != null) {
			new FormHelper(mapping, form, request, getServlet().getServletContext()).localize(
					locale, pageId, pageContext);
		}
	}

	/**
	 * Update the page context and the session context according to the current status.
	 * 
	 * @param pageContext The page context.
	 * @param sessionContext The session context.
	 * @param computed True if the page has been computed.
	 * @param request The servlet request.
	 */
	protected void updateContext(Map pageContext, Map sessionContext, boolean computed,
			HttpServletRequest request) {
		registerVirtualFiles(pageContext, request);
		// Retrieve the current page id from the page context
		String pageId = (String) pageContext.get("com.cyderex.rtx.CURRENT_PAGE_ID");

		// Process the session context: remove the beans no longer valid for the page and,
		// once the page is computed, move the request duration beans in the page context
		synchronized (sessionContext) {
			// Removal goes through the iterator, so the session map can be changed while it is
			// traversed.
			for (Iterator i = sessionContext.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Object value = entry.getValue();
				if (!(value instanceof SessionBean)) {
					continue;
				}
				SessionBean bean = (SessionBean) value;
				// Invalid beans are dropped on both calls. Request-duration beans move into the
				// page context only after computation, so they do not survive into the next
				// request.
				if (!bean.isValid(pageId)) {
					i.remove();
				} else if (computed && bean.isRequestDuration()) {
					pageContext.put(entry.getKey(), value);
					i.remove();
				}
			}
		}
	}

	/**
	 * Returns the log qualifier for the current pageId.
	 * 
	 * @param mapping The action mapping.
	 * @return The log qualifier.
	 */
	protected String getLogQualifier(ActionMapping mapping) {
		return new StringBuffer(String.valueOf(LogHelper.getQualifier())).append("[")
				.append(getId(mapping)).append("]").toString();
	}
}
