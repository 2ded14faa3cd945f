package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.struts.FormHelper;
import com.cyderex.struts.HttpRequestHelper;

import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class acts as a form controller for the page and it is in charge of: -
 * initializing the request data - redirecting the application to the right page
 */
public class PageFormAction extends RestoreContextAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 * org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		logDebug("================== Entering Page Form Action ==================", mapping);

		ServletContext servletContext = getServlet().getServletContext();
		RTXManager mgr = getRTXManager();
		HttpRequestHelper httpRequestHelper = getHttpRequestHelper();

		// Retrieve the page identifier from the action mapping
		String pageId = getId(mapping);
		RTXPageService pageService = mgr.getPageService(pageId);

		// Manage the module context
		ModuleContext moduleContext = getModuleContext(request, mapping);

		// Store the forwarding flag in the request
		request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);

		// Retrieve the navigated link identifier from the calling HTML page
		String linkId = httpRequestHelper.getNavigatedLinkId(request);

		// If no navigated link has been specified the action cannot be executed
		if (StringUtils.isBlank(linkId)) {
			// Without a navigated link there is no way to choose a target, so the request fails.
			ServletException e = new ServletException(
					"Unable to find a request parameter/attribute named button:<linkId>");
			logError(
					"Unrecognized pressed button, the request parameter/attribute named 'button:<linkId>' is missing",
					e, mapping);
			throw e;
		}
		// Store the link identifier into the current request
		request.setAttribute("link", linkId);
		logDebug(new StringBuffer("Navigated link: ").append(linkId).toString(), mapping);

		// Manage the restore from context page reload
		restoreHiddenContext(mapping, form, request, linkId);

		// Retrieve the link information from the RTXLinkService associated to the
		// selected link identifier
		RTXService service = mgr.getService(linkId);
		// Link info depends on the current page and module context. Services that are not
		// link-info providers leave it null and cause the error below.
		RTXLinkInfo linkInfo = null;
		if (service instanceof RTXLinkInfoProvider) {
			linkInfo = ((RTXLinkInfoProvider) service).getLinkInfo(pageService, moduleContext);
		}
		if (linkInfo == null) {
			String errorMsg = new StringBuffer(
					"Unable to retrieve the RTXLinkInfo for the link '").append(linkId).append("'")
					.toString();
			ServletException e = new ServletException(errorMsg);
			logError(errorMsg, e, mapping);
			throw e;
		}

		// Copy link parameters and additional link parameters into the hidden form
		// properties
		FormHelper formHelper = new FormHelper(mapping, form, request, servletContext);
		// The navigated link's parameters are copied into hidden form properties before the target
		// is resolved.
		formHelper.propagateFormParameters(linkInfo, linkId);

		// Retrieve the target entity identifier from the RTXLinkInfo
		String targetId = linkInfo.getTargetId();
		logDebug(new StringBuffer("Link's target identifier: ").append(targetId).toString(),
				mapping);

		// Copy link parameters coming from the source link into the hidden form properties
		// for each secondary link associated to an operation
		RTXService targetService = mgr.getService(targetId);
		// Secondary incoming links are considered only for operation targets. Their parameters are
		// propagated only when they start from this page or its master page.
		if (targetService instanceof RTXOperationUnitService) {
			RTXPageService mpService = pageService.getMasterPageService(moduleContext);
			String mPageId = (mpService != null ? mpService.getId() : null);
			List secondaryLinkIds = mgr.getOperationContextService(targetId)
					.getSecondaryIncomingLinkIds();
			logDebug(new StringBuffer("Secondary links' identifiers: ").append(secondaryLinkIds)
					.toString(), mapping);
			for (Iterator i = secondaryLinkIds.iterator(); i.hasNext();) {
				String secondaryLinkId = (String) i.next();
				RTXLinkInfo secondaryLinkInfo = mgr.getLinkService(secondaryLinkId).getLinkInfo();
				String linkSourcePage = secondaryLinkInfo.getSourcePage();
				if (linkSourcePage != null
						&& (linkSourcePage.equals(pageId) || linkSourcePage.equals(mPageId))) {
					formHelper.propagateFormParameters(secondaryLinkInfo, secondaryLinkId);
				}
			}
		}

		// Register the virtual files of the form properties
		registerVirtualFiles(formHelper.getFormProperties(), request);

		logDebug("================== Leaving Page Form Action ==================", mapping);
		// The request is forwarded to the target's path plus the configured URL extension, for
		// example "/op1.do".
		return new ActionForward(new StringBuffer().append('/').append(getPath(targetService.getId()))
				.append(getURLExtension(servletContext)).toString());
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
