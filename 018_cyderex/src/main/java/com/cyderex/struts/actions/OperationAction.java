/*
 * Runs one or more operation units for a Struts request and picks the page to forward or redirect
 * to. execute builds the operation context map once per request, or reuses one already stored on
 * the request, and checks HTTPS and access rights only for the first operation of a chain. It then
 * loops: executeOperation runs a unit inside the shared TransactionHelper, getNextServiceToExecute
 * maps the result code to a service, and checkActionClass decides whether that service is run in
 * the same loop or turned into an ActionForward by getActionforward. The module context is kept in
 * step across the operation context ("mc"), a request attribute and ThreadLocalContext. Session
 * and cookie updates always run in the finally block.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityHelper;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ActionConfig;
import org.apache.struts.config.ModuleConfig;

public class OperationAction extends AbstractWRAction {

    /** Cached class of RTXPermissionException, looked up lazily. */
    static Class rtxPermissionExceptionClass;

	/**
	 * Invokes the operation corresponding to the current action identifier.
	 * Based on the operation output a new page can be forwarded.
	 *
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
    public ActionForward execute(
    	ActionMapping mapping,
    	ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    )
			throws Exception
    {

        logDebug("================== Entering Operation Action ==================", mapping);

        String operationId = getId(mapping);
        ServletContext servletContext = servlet.getServletContext();
        RTXManager rtx = getRTXManager();
        ModuleContext moduleContext = getModuleContext(request, mapping);
        // Published on the thread before the operation context exists, and published again after
        // each operation in the loop below.
        ThreadLocalContext.setValue("mc", moduleContext);
        Map sessionContext = getSessionContext(request);

        request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);

        RTXOperationUnitService opUnitService = rtx.getOperationUnitService(operationId);
        RTXOperationContextService operationHelperService = rtx.getOperationContextService(operationId);
        // Any value other than Boolean.TRUE, including a missing attribute, makes this the first
        // operation of the chain.
        boolean firstOperationOfChain = !Boolean.TRUE.equals(request
                        .getAttribute("com.cyderex.struts.IN_OPERATION_CHAIN_KEY"));
        // Either the operation or the module context can demand HTTPS, but the check below only
        // applies to the first operation of a chain.
        boolean secure = operationHelperService.isSecure()
            || (moduleContext != null && moduleContext.isSecure());
        if (secure && !request.isSecure() && firstOperationOfChain) {
            throw new WRSecurityException("Unable to access the secure operation '"
                + operationId + "' with an unsecure HTTP request");
        }

        // Stays empty when the operation context is reused from the request, so computeLastURL
        // then gets an empty set.
        Set containerParameterNames = new HashSet();
        // A context stored by an earlier pass on the same request is reused as is, so parameters
        // are extracted only once per request.
        Map operationContext = (Map)request
            .getAttribute("com.cyderex.struts.OPERATION_CONTEXT");

        if (operationContext == null) {
            logDebug("Preparing operation context", mapping);
            HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
            operationContext = ContextFactory.createNewLocalContext();

            operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
            operationContext.put("HTTP_SERVLET_REQUEST", request);
            operationContext.put("HTTP_SERVLET_RESPONSE", response);
        	// The request and response are stored under two key spellings, and lookups may use
        	// either one.
        	operationContext.put("http-servlet-request", request);
            operationContext.put("http-servlet-response", response);
            operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));

            // The start page stored under "sp" is the fallback target that getNextServiceToExecute
            // uses for success and error codes.
            operationContext.put("sp", httpRequestHelper
                    .computeStartPage(request));
            // The start module context comes from the request attribute or parameter "smc" first,
            // and otherwise from the current non-empty module context. If neither is available,
            // "smc" is not set.
            String startModuleContext = getRequestAttributeOrParameter(request,
                "smc");
            if (!StringUtils.isBlank(startModuleContext)) {
                operationContext.put("smc", startModuleContext);
            } else if (moduleContext != null && !moduleContext.isEmpty()) {
                operationContext.put("smc", moduleContext.toString());
            }

            // Check CRC
            if (SecurityHelper.protectURLs(servletContext)) {
                // The CRC check runs before any request parameter is copied into the context.
                httpRequestHelper.checkCRC(request.getQueryString(), request);
            }

            // Container parameters are added first and preserved parameters second, so a preserved
            // parameter overwrites a container parameter with the same key.
            containerParameterNames.addAll(operationHelperService.getContainerParameterNames());

            // Add the container parameters of the request into the operation context
            operationContext.putAll(httpRequestHelper.extractParameters(
                containerParameterNames, request, mapping));

            // Add all the preserved form fields from current request to operation context
            operationContext.putAll(httpRequestHelper.extractGlobalPreservedParameters(request,
                mapping));

            // Store operation context
            request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT", operationContext);

            // Add to session context session parameters from request
            Set sessionParamNames = rtx.getModelService().getSessionParamNames();
            // Session parameters declared by the model go into the session context map, not into
            // the operation context.
            sessionContext.putAll(httpRequestHelper.extractParameters(sessionParamNames, request,
                mapping));

            operationContext.put("mc", moduleContext);
            request.setAttribute("mc", moduleContext);
        }

        // Cookies, remote address, lastURL and the access check are done once per chain.
        // Operations chained later in the same request skip them.
        if (firstOperationOfChain) {
            // Initialize cookies and session variables
            CookiesHelper.initSessionContext(request, response);

            // Compute remote IP address
            storeRemoteAddress(operationContext, request);

            // Compute the last URL to get back to the current page
            String lastURL = computeLastURL(operationContext, containerParameterNames, mapping,
            		form
                    , request);
            request.setAttribute("lastURL", lastURL);

            logDebug("lastURL: " + lastURL, mapping);

            // First check if user is authorized to call the operation
            operationHelperService.checkAccessRights(operationContext, sessionContext);
        }

        // Create the transaction manager
        TransactionHelper txHelper = new TransactionHelper(operationContext, sessionContext, rtx);

        // Only the forwarding branch sets this. Returning a redirect, throwing, or forwarding to
        // null all leave it null for the SOAP/REST check in finally.
        ActionForward forward = null;
        try {
            ModuleConfig moduleConfig = mapping.getModuleConfig();

            RTXOperationUnitService nextOpUnitService = opUnitService;
            // The loop ends only by a return or an exception.
            while (true) {
                String resultCode = executeOperation(nextOpUnitService, request, operationContext,
                    sessionContext, txHelper);

                // For example, "redirect.list.do" becomes a redirecting ActionForward to
                // "list.do". This return happens before the module context is refreshed.
                if (resultCode.startsWith("redirect.")) {
                    return new ActionForward(StringUtils.removeStart(resultCode, "redirect."), true);
                }

                // Update module context
                moduleContext = (ModuleContext)operationContext.get("mc");
                request.setAttribute("mc", moduleContext);
                ThreadLocalContext.setValue("mc", moduleContext);

                RTXService nextService = getNextServiceToExecute(nextOpUnitService, resultCode,
                    operationContext, request);
                // Chaining stays in this loop only when the next service is an operation unit
                // whose Struts action is mapped to this same class. Anything else, including null,
                // is turned into a forward.
                if (nextService instanceof RTXOperationUnitService
                    && checkActionClass((RTXOperationUnitService)nextService, this.getClass(),
                        moduleConfig, moduleContext)) {
                    nextOpUnitService = (RTXOperationUnitService)nextService;
                } else {
                    forward = getActionforward(nextService, resultCode, request, moduleConfig);
                    return forward;
                }
            }
        } catch (Exception e) {

            // The helper settles the transaction before the exception leaves the action.
            txHelper.handleTransactionOnException(e);

            if (!(e instanceof RTXPermissionException)) {
                /*
                 * If a cause is RTXPermissionException, re-throw it.
                 */
                RTXPermissionException pe = null;
                // A permission exception wrapped anywhere in the cause chain is thrown in place of
                // the wrapper.
                try {
                    Class c = rtxPermissionExceptionClass;
                    if (c == null) {
                        try {
                            c = rtxPermissionExceptionClass = Class
                                    .forName("com.cyderex.rtx.RTXPermissionException");
                        } catch (ClassNotFoundException e1) {
                            // This error is caught by the Throwable catch below like any other
                            // failure, which leaves pe null.
                            throw new NoClassDefFoundError(e1.getMessage());
                        }
                    }
                    // When no cause matches, indexOfThrowable gives -1 and the array access
                    // throws. That is caught below, so pe stays null.
                    int index = ExceptionUtils.indexOfThrowable(e, c);
                    pe = (RTXPermissionException)ExceptionUtils.getThrowables(e)[index];
                } catch (Throwable e1) {
                    // no permission exception among the causes
                }
                if (pe != null) {
                    throw pe;
                }
            }

            // All other exceptions are rethrown unchanged.
            throw e;

        } finally {
            // Update session and operation context
            updateSession(operationContext, request);
            updateCookies(operationContext, request, response, mapping);

            // In SOAP or REST mode the session is invalidated whenever no forward was set.
            if (forward == null
                && (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE")) || Boolean
                        .TRUE.equals(request.getAttribute("com.cyderex.struts.REST_MODE")))) {
                invalidateSession(request);
            }

            logDebug("================== Leaving Operation Action ==================", mapping);
        }
    }

    /**
     * Executes the operation corresponding to the given operation unit:
     * <XMP>
     * _resultBean = service.execute(operationContext, sessionContext)
     * resultCode = _resultBean.resultCode
     * </XMP>
     *
     * @param operationContext
     * @param sessionContext
     * @return the operation result code
     * @throws Exception
     */
    private String executeOperation(RTXOperationUnitService opUnitService,
        HttpServletRequest request, Map operationContext, Map sessionContext,
        TransactionHelper txHelper) throws Exception {

        // The push and pop are paired by the try/finally, so the service stack stays balanced when
        // the operation throws.
        String operationId = opUnitService.getId();
        try {
            ThreadLocalContext.pushService(operationId);
            RTXOperationContextService operationHelperService = getRTXManager()
                .getOperationContextService(operationId);

            // Begin transaction if required
            String link = (String)operationContext.get("link");
            if (link == null) {
                link = getHttpRequestHelper().getNavigatedLinkId(request);
            }
            // The transaction is started before the context is precomputed, so precomputation runs
            // inside it.
            txHelper.handleTransactionBeforeExecution(link, opUnitService);

            logDebug("Preparing the context before execution of operation: " + operationId);
            operationHelperService.precomputeContext(operationContext, sessionContext);

            // Each value is logged through computeLogMessage with a limit of 300.
            if (LOG.isDebugEnabled()) {
                for (Iterator i = operationContext.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    logDebug(entry.getKey() + "=" + computeLogMessage(entry.getValue(), 300));
                }
            }

            logDebug("Executing the operation service for '" + operationId + "'");
            long t1 = System.currentTimeMillis();
            Object resultBean = opUnitService.execute(operationContext, sessionContext);

            logDebug("(" + (System.currentTimeMillis() - t1) + " ms) Executing");

            logDebug("Computing the new context after operation '" + operationId
                + "' execution");
            // This runs before the null check below, so it receives a null bean when execute
            // returned null.
            operationHelperService.computeNewContext(resultBean, operationContext, sessionContext);

            if (LOG.isDebugEnabled()) {
                for (Iterator i = operationContext.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry)i.next();
                    logDebug(entry.getKey() + "=" + computeLogMessage(entry.getValue(), 300));
                }
            }

            // Both null checks throw RTXException. The catch block in execute then lets the
            // transaction helper handle the failure.
            if (resultBean == null) {
                RTXException e = new RTXException("[" + operationId + "]"
                    + opUnitService.getClass() + ".execute() returned a null bean");
                logError("Unable to compute the next service to execute", e);
                throw e;
            }

            // Read through the bean's "resultCode" property getter and cast to String.
            String resultCode = (String)PropertyUtils.getProperty(resultBean,
                "resultCode");
            logDebug("resultCode=" + resultCode);
            if (resultCode == null) {
                RTXException e = new RTXException(opUnitService.getClass()
                    + ".execute() returned a bean with resultCode=null");
                logError("Unable to determine the next service to execute", e);
                throw e;
            }

            // Commit/Rollback transaction if required
            resultCode = txHelper.handleTransactionAfterExecution(resultCode, operationHelperService);

            request.setAttribute("mc", operationContext
                .get("mc"));

            return resultCode;
        } finally {
            ThreadLocalContext.popService();
        }
    }

    /**
     * Returns the service to run or show next, or null. Codes "success" and "error", and codes
     * starting with "success." or "error.", follow the primary outgoing link and then fall back to
     * the start page. "forward.X" names service X directly.
     */
    private RTXService getNextServiceToExecute(RTXOperationUnitService opUnitService,
        String resultCode, Map operationContext, HttpServletRequest request) throws RTXException {
        RTXManager mgr = getRTXManager();

        // Compute the next service to execute using the result code and the operation links
        if (resultCode.equals("success")
            || resultCode.equals("error")
            || resultCode.startsWith("success.")
            || resultCode.startsWith("error.")) {
            RTXOperationContextService opHelper = mgr.getOperationContextService(opUnitService
                .getId());
            // A blank link id, or a target id that does not exist, falls through to the start page
            // fallback.
            String linkId = opHelper.getPrimaryOutgoingLink(resultCode);
            if (!StringUtils.isBlank(linkId)) {
                String targetId = mgr.getLinkService(linkId).getLinkInfo().getTargetId();
                if (mgr.serviceExists(targetId)) {
                    RTXService targetService = mgr.getService(targetId);
					// A master page target is never returned itself. It only leads to the opening
					// popup page when closeAjaxPopup is "true", and otherwise falls through to the
					// start page.
					if (targetService instanceof RTXPageService
							&& ((RTXPageService) targetService)
									.isMasterPageService()) {
                        String closeAjax = getRequestAttributeOrParameter(
								request, "closeAjaxPopup");
						if ("true".equals(closeAjax)) {
                            String popups = getRequestAttributeOrParameter(request,
                                "osp");
                            // Takes the last "|" segment of "osp": "p1|p2" gives "p2". "p1" has no
                            // "|", so the empty result is replaced by "p1".
                            String openingPageId = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(
								popups, "|"), popups);

							if (!StringUtils.isBlank(openingPageId)
									&& mgr.serviceExists(openingPageId)) {
								// Marks the forward as an AJAX forward for code that reads this
								// attribute later.
								request.setAttribute("com.cyderex.struts.AJAX_FORWARD",
                                    "true");
								return mgr.getService(openingPageId);
							}
						}
					} else
					{
						return mgr.getService(targetId);
					}
				}
			}
			// Fallback for success and error codes. If "smc" is set, the module context is rebuilt
			// from it so the start page is shown in its starting module.
			String startPageId = BeanHelper.asString(operationContext
					.get("sp"));
			if (startPageId != null && mgr.serviceExists(startPageId)) {
				String startModuleContext = BeanHelper
						.asString(operationContext
								.get("smc"));
				if (!StringUtils.isBlank(startModuleContext)) {
					operationContext
							.put(
									"mc",
									ModuleContext.provideNew(startModuleContext,
											mgr));
				}
				return mgr.getService(startPageId);
			}
		} else if (resultCode.startsWith("forward.")) {
			// In this case the operation requested a specific forward
			resultCode = resultCode.substring("forward."
					.length());
			if (mgr.serviceExists(resultCode)) {
				return mgr.getService(resultCode);
			}
		}

		// A null here makes getActionforward build the path from the result code.
		return null;
	}

	/**
	 * With a service, the path is its model URL name, or its id when that is empty, plus the
	 * servlet URL extension. Without a service, a plain "error" in SOAP or REST mode uses the
	 * "soapFault" or "restFault" forward config of the module.
	 */
	private ActionForward getActionforward(RTXService nextService,
			String resultCode, HttpServletRequest request,
			ModuleConfig moduleConfig) throws RTXException {
		if (nextService != null) {
			ModelService ms = nextService.getManager().getModelService();
			String path = StringUtils.defaultIfEmpty(ms.getURLName(nextService
					.getId()), nextService.getId());
			return new ActionForward("/" + path
					+ getURLExtension(getServlet().getServletContext()));
        } else if ("error".equals(resultCode)) {
            if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.SOAP_MODE"))) {
				return (ActionForward) moduleConfig.findForwardConfig("soapFault");
            } else if (Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REST_MODE"))) {
				return (ActionForward) moduleConfig.findForwardConfig("restFault");
			}
		}

		// A plain "success" or "error" with no service returns null, so Struts gets no forward.
		if (resultCode == null || "success".equals(resultCode)
                || "error".equals(resultCode)) {
            return null;
        } else {
            if (resultCode.startsWith("success.")
                || resultCode.startsWith("error.")
                || resultCode.startsWith("forward.")) {
                // Only the first prefix segment is removed: "success.a.b" becomes "a.b". A code
                // with no known prefix, such as "done", is used whole.
                resultCode = StringUtils.substringAfter(resultCode, ".");
            }
            return new ActionForward("/" + getPath(resultCode)
                + getURLExtension(getServlet().getServletContext()));
        }
    }

    /**
     * Looks up the action "/" + id first, then "/operation_" + id plus the module suffix. For
     * example, id "save" with suffix value "eu" gives "/operation_save_eu". Returns true only if
     * the config's type is exactly this class's name.
     */
    private boolean checkActionClass(RTXOperationUnitService opUnitService, Class clazz,
        ModuleConfig moduleConfig, ModuleContext moduleContext) {
        ActionConfig actionConfig = moduleConfig.findActionConfig("/" + opUnitService.getId());
        if (actionConfig == null) {
            String path = "/operation_" + opUnitService.getId()
                + getModuleContextSuffix(moduleContext);
            actionConfig = moduleConfig.findActionConfig(path);
        }

        if (actionConfig != null && clazz.getName().equals(actionConfig.getType())) {
            return true;
        }
        return false;
    }

    private String getModuleContextSuffix(ModuleContext moduleContext) {
        if (moduleContext != null) {
            // The suffix is the module context value under "_". A blank value adds nothing.
            String suffix = moduleContext.getContextValue("_");
            if (!StringUtils.isBlank(suffix)) {
                return "_" + suffix;
            }
        }
        return "";
    }

    /**
     * Virtual files are registered on every call. The session is only touched when the context
     * holds CLEAR_SESSION set to Boolean.TRUE.
     */
    private void updateSession(Map operationContext, HttpServletRequest request) {
        registerVirtualFiles(operationContext, request);

        if (Boolean.TRUE.equals(operationContext.get("CLEAR_SESSION"))) {
            // Clear session
            HttpSession session = request.getSession();

            // Remove the form beans from the session
            Set toRemove = new HashSet();
            // Names are collected first and removed afterwards, so the attribute enumeration is
            // not changed while it is being read.
            for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                if (key.endsWith("FormBean")) {
                    toRemove.add(key);
                }
            }

            for (Iterator iter = toRemove.iterator(); iter.hasNext();) {
                session.removeAttribute((String)iter.next());
            }

            session.removeAttribute("com.cyderex.rtx.USER_ACCESSIBLE_MODULES");
            session.removeAttribute("com.cyderex.rtx.GROUP_ACCESSIBLE_MODULES");

            // Clear session WR internal context
            operationContext.remove("CLEAR_SESSION");

        }
    }

    private void updateCookies(Map operationContext, HttpServletRequest request,
        HttpServletResponse response, ActionMapping mapping) {
        // Failures are only logged, so a cookie error in the finally block does not replace an
        // exception already being thrown.
        try {
            // Create credential cookie if needed
            boolean createCredentialsCookie = Boolean.TRUE.equals(operationContext
                .get("com.cyderex.rtx.REMEMBER_CREDENTIAL"));
            CookiesHelper.udpateCredentialsCookie(createCredentialsCookie, request, response);

        } catch (Exception e) {
            logError("Unable to update cookies", e, mapping);
        }
    }

    /**
     * These one-argument loggers put LogHelper's qualifier in front of the message and check the
     * level first, so the message is only written when that level is enabled.
     */
    protected void logDebug(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(LogHelper.getQualifier() + message);
        }
    }

    protected void logInfo(String message) {
        if (LOG.isInfoEnabled()) {
            LOG.info(LogHelper.getQualifier() + message);
        }
    }

    protected void logError(String message, Throwable throwable) {
        if (LOG.isErrorEnabled()) {
            LOG.error(LogHelper.getQualifier() + message, throwable);
        }
    }

}
