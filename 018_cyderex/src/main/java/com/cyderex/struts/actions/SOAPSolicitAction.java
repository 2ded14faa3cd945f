/*
 * Runs one solicit-response operation of the runtime and chooses the page to forward to. execute
 * wraps doExecute and drops the session whenever no forward comes back, whether the operation
 * threw or simply found no target. doExecute builds or reuses a per-request operation context kept
 * as a request attribute. It wraps the operation call in the transaction helper's before, after
 * and on-exception hooks, then reads the resultCode property of the returned bean. That code is
 * mapped through the primary outgoing link to a target URL, with the mapping's own forwards as the
 * fallback.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.struts.HttpRequestHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is the Struts Action to handle a SOAP solicit-response in CydeRex.
 * The action executes the current operation and forwards to the next operation/unit
 * reached through the primary outgoing link of the result code.
 */
public class SOAPSolicitAction extends AbstractWRAction {

	/**
	 * Executes the solicit operation and invalidates the session when no
	 * forward could be computed (including the error cases).
	 * 
	 * @param mapping
	 *            the <code>ActionMapping</code>
	 * @param form
	 *            the <code>ActionForm</code>
	 * @param req
	 *            the <code>HttpServletRequest</code>
	 * @param resp
	 *            the <code>HttpServletResponse</code>
	 * @return <code>ActionForward</code> representing a destination to which
	 *         the Controller should forward
	 */
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Starts as null so that the finally block also sees null when doExecute throws, and the
		// session is dropped in that case too.
		ActionForward forward = null;
		try {
			forward = doExecute(mapping, form, req, resp);
		} finally {
			if (forward == null) {
				// No forward was produced (failure or exception): drops the session.
				invalidateSession(req);
			}
		}
		return forward;
	}

	@SuppressWarnings("unchecked")
	private ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String actionId = getId(mapping);
		logDebug(new StringBuffer("================== Entering Solicit Action - ID: ")
				.append(actionId).append(" ==================").toString(),
				mapping);
		RTXManager rtx = getRTXManager();
		RTXOperationUnitService operation = rtx.getOperationUnitService(actionId);
		RTXOperationContextService opHelper = rtx.getOperationContextService(actionId);
		Set containerParameterNames = opHelper.getContainerParameterNames();
		HttpRequestHelper requestHelper = getHttpRequestHelper();
		// Marks the request with the FORWARD flag before the operation runs, so the flag is
		// present whatever the outcome.
		req.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
		// ---------- Computes the operation context.
		Map operationContext = (Map) req.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		// A context already stored on the request is reused as is, so a second pass through an
		// action in the same request keeps the earlier values instead of re-reading the
		// parameters.
		if (operationContext == null) {
			logDebug("Preparing operation context", mapping);
			// Creates the new operation context and add all the request related useful objects
			operationContext = ContextFactory.createNewLocalContext();
			operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
			operationContext.put("HTTP_SERVLET_REQUEST", req);
			operationContext.put("HTTP_SERVLET_RESPONSE", resp);
			operationContext.put("http-servlet-request", req);
			operationContext.put("http-servlet-response", resp);
			operationContext.put("USER_PREFERRED_LOCALES",EnumerationUtils.toList(req.getLocales()));
			// Request parameters are merged last, so an extracted parameter with the same name as
			// one of the keys above replaces it.
			operationContext.putAll(requestHelper.extractParameters(
					containerParameterNames, req, mapping));
			// Stored on the request so that later actions handling the same request find and reuse
			// this context.
			req.setAttribute("com.cyderex.struts.OPERATION_CONTEXT", operationContext);
		}
		// ------------------- Retrieves the session context
		Map sessionContext = getSessionContext(req);
		TransactionHelper transactionHelper = new TransactionHelper(operationContext, 
				sessionContext, rtx);
		ActionForward result = null;
		// Executes the service and stores its result
		try {
			// Computed and published as the 'lastURL' request attribute before the transaction is
			// opened.
			String lastURL = computeLastURL(operationContext,
					containerParameterNames, mapping, form, req);
			req.setAttribute("lastURL", lastURL);
			// Must run before operation.execute; from here on every exception, including the null
			// checks below, goes through handleTransactionOnException.
			transactionHelper.handleTransactionBeforeExecution(null,operation);
			logDebug(new StringBuffer(
					"Executing the operation service for the operation '")
					.append(actionId).append("'").toString(), mapping);
			Object resultBean = operation.execute(operationContext,
					sessionContext);
			logDebug("Computing the new context:", mapping);
			// The context is updated from the result bean before the bean and its result code are
			// checked, so the merge happens even when those checks then fail.
			opHelper.computeNewContext(resultBean, operationContext, sessionContext);
			if (LOG.isDebugEnabled()) {
				Iterator it = operationContext.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					logDebug(new StringBuffer().append(entry.getKey()).append(
							"=").append(
							computeLogMessage(entry.getValue(), 300))
							.toString(), mapping);
				}
			}
			// A null bean is treated as a failure; the thrown exception leaves the forward null,
			// so execute invalidates the session.
			if (resultBean == null) {
				RTXException e = new RTXException(new StringBuffer().append(
						"[").append(actionId).append("]").append(
						operation.getClass()).append(
						".execute() returned a null bean").toString());
				logError("Unable to forward to the next action", e, mapping);
				throw e;
			}
			// Read reflectively, so any bean with a resultCode getter works; a value that is not a
			// String fails the cast and takes the exception path.
			String resultCode = (String) PropertyUtils
					.getProperty(resultBean, "resultCode");
			logDebug(new StringBuffer().append(
						"resultCode").append("=").append(resultCode)
							.toString(), mapping);
			if (resultCode == null) {
				RTXException e = new RTXException(new StringBuffer().append(
						"[").append(actionId).append("]").append(
						operation.getClass()).append(
						".execute() returned a bean with ").append("resultCode").append("=null").toString());
				logError("Unable to forward to the next action", e, mapping);
				throw e;
			}
			transactionHelper.handleTransactionAfterExecution(resultCode, opHelper);
			// Looks the context service up again under the same mapping id, now that the
			// after-execution hook has run.
			RTXOperationContextService opHelperInternal = rtx.getOperationContextService(getId(mapping));
			// A blank link skips URL building and leaves result null for the fallback below.
			String pol = opHelperInternal.getPrimaryOutgoingLink(resultCode);
			// Searches a ActionForward for the result code
			if (!StringUtils.isBlank(pol)) {
				String targetId = rtx.getLinkService(pol).getLinkInfo().getTargetId();
				// If the link target has no registered service, result stays null. Example: URL
				// name 'orders' with an extension of '.do' gives '/orders.do'; an empty URL name
				// falls back to the target id.
				if (rtx.serviceExists(targetId)) {
					ModelService ms = rtx.getModelService();
					String url = StringUtils.defaultIfEmpty(ms
							.getURLName(targetId), targetId);
					result = new ActionForward(new StringBuffer().append('/').append(url)
							.append(getURLExtension(getServlet()
									.getServletContext())).toString());
				}
			}
			// 'error' maps to the module-wide 'soapFault' forward, and any other code is looked up
			// among this mapping's forwards. A code with no forward leaves result null, which
			// makes execute invalidate the session.
			if (result == null) {
				if ("error".equals(resultCode))
					result = (ActionForward) mapping.getModuleConfig().findForwardConfig("soapFault");
				else
					result = mapping.findForward(resultCode);
			}
			if (LOG.isDebugEnabled()) {
				if (result != null)
					logDebug(new StringBuffer().append("Forwarding to path ")
							.append(result.getPath()).toString(), mapping);
				else
					logDebug("Forwarding to null path", mapping);
				logDebug(
						"================== Leaving Solicit Action ==================",
						mapping);
			}
		} catch (Exception exc) {
			// Lets the transaction helper react to the failure, then rethrows so that execute
			// still ends with a null forward.
			transactionHelper.handleTransactionOnException(exc);
			throw exc;
		} 
		return result;
	}
}
