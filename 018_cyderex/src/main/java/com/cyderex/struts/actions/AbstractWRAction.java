/*
 * Base class for the application's Struts actions, giving them shared access to the RTX manager
 * and HTTP request helper stored as servlet-context attributes. It resolves per-request state: the
 * module id and module context from the action mapping or request, and the session context, which
 * can be one of several per-browser "multi-sessions" kept inside one HTTP session. computeLastURL
 * combines these with page, link and global preserved parameters to build the return URL,
 * optionally protected by a CRC. It also has helpers for log prefixes and message truncation,
 * remote-address stamping and virtual-file registration, all sharing the static LOG.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.FastURLEncoder;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.URLFragmentsHelper;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public abstract class AbstractWRAction extends Action {
    protected static final Log LOG;

    /**
     * Takes the mapping parameter and keeps only the part before the first underscore, e.g.
     * "orders_42" gives "orders"; an underscore at position 0 is not treated as a separator, so
     * "_x" stays "_x". An empty or null parameter yields null.
     */
    protected String getId(ActionMapping mapping) {
        String moduleId = mapping.getParameter();
        if (moduleId != null && moduleId.indexOf("_") > 0) {
            moduleId = StringUtils.substringBefore(moduleId, "_");
        }

        return StringUtils.defaultIfEmpty(moduleId, null);
    }

    protected RTXManager getRTXManager() {
        return (RTXManager) this.getServlet().getServletContext().getAttribute("com.cyderex.struts.RTX");
    }

    protected HttpRequestHelper getHttpRequestHelper() {
        return (HttpRequestHelper) this.getServlet().getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
    }

    protected Map getPageContext(HttpServletRequest request) {
        return this.getHttpRequestHelper().locatePageContext(request);
    }

    /**
     * The multi-session lookup is used only when "msessionId" is a global preserved parameter; if
     * it returns null the plain session context from the request helper is used instead.
     */
    protected Map getSessionContext(HttpServletRequest request) throws RTXException {
        if (this.getRTXManager().getModelService().getGlobalPreservedParameters().contains("msessionId")) {
            Map sessionContext = this.locateMultiSessionContext(request);
            if (sessionContext != null) {
                return sessionContext;
            }
        }

        return this.getHttpRequestHelper().locateSessionContext(request);
    }

    /**
     * Keeps one session context per multi-session id inside the HTTP session, alongside a map of
     * last-access times, and drops ids that have been idle longer than the HTTP session timeout.
     * The chosen context is also published under the SESSION_CONTEXT session attribute, so that
     * attribute always reflects the context picked by the latest call.
     */
    protected Map locateMultiSessionContext(HttpServletRequest request) {
        long now = System.currentTimeMillis();
        HttpSession httpSession = request.getSession();
        String multiSessionId = this.getRequestAttributeOrParameter(request, "msessionId");
        // With no id supplied, the current time in milliseconds becomes a new id; storing it on
        // the request keeps the same id for the rest of this request.
        if (StringUtils.isEmpty(multiSessionId)) {
            multiSessionId = String.valueOf(now);
            request.setAttribute("msessionId", multiSessionId);
        }

        Map multiSessionsLastModified = (Map) httpSession.getAttribute("com.cyderex.rtx.MULTI_SESSIONS_LAST_MODIFIED");
        if (multiSessionsLastModified == null) {
            multiSessionsLastModified = MapUtils.synchronizedMap(new HashMap());
            httpSession.setAttribute("com.cyderex.rtx.MULTI_SESSIONS_LAST_MODIFIED", multiSessionsLastModified);
        }

        // Timestamps are stored as strings and parsed back with Long.valueOf during pruning. The
        // current id is refreshed before pruning, so it is never removed in this call.
        multiSessionsLastModified.put(multiSessionId, String.valueOf(now));
        Map multiSessions = (Map) httpSession.getAttribute("com.cyderex.rtx.MULTI_SESSIONS");
        if (multiSessions == null) {
            multiSessions = MapUtils.synchronizedMap(new HashMap());
            httpSession.setAttribute("com.cyderex.rtx.MULTI_SESSIONS", multiSessions);
        }

        // getMaxInactiveInterval is in seconds, e.g. 1800 gives 1,800,000 ms, so an id last
        // touched 31 minutes ago is dropped. A zero or negative interval means no timeout, and
        // nothing is pruned.
        long timeout = 1000L * (long) httpSession.getMaxInactiveInterval();
        if (timeout > 0L) {
            Iterator i = multiSessionsLastModified.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                long lastModified = Long.valueOf(entry.getValue().toString());
                if (now - lastModified > timeout) {
                    // Both maps are kept in step: the context and its timestamp are removed
                    // together, the latter through the iterator so iteration stays valid.
                    multiSessions.remove(entry.getKey());
                    i.remove();
                }
            }
        }

        Map sessionContext = (Map) multiSessions.get(multiSessionId);
        if (sessionContext == null) {
            sessionContext = ContextFactory.createNewSessionContext();
            multiSessions.put(multiSessionId, sessionContext);
        }

        httpSession.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
        return sessionContext;
    }

    protected void invalidateSession(HttpServletRequest request) {
        try {
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null) {
                httpSession.invalidate();
            }
        } catch (Exception e) {
            LOG.error("Unable to invalidate the user session", e);
        }

    }

    /**
     * Resolution order: an existing request attribute, then a request parameter, then the part of
     * the mapping parameter after the first underscore, e.g. "orders_42" gives provideNew("42"). A
     * non-empty string goes through ModuleContext.provideNew.
     */
    protected ModuleContext getModuleContext(HttpServletRequest request, ActionMapping mapping) throws RTXException {
        Object currentMc = request.getAttribute("mc");
        if (currentMc == null) {
            currentMc = request.getParameter("mc");
        }

        ModuleContext mc = null;
        String vcId;
        if (currentMc instanceof ModuleContext) {
            mc = (ModuleContext) currentMc;
        } else if (currentMc != null && !"".equals(currentMc)) {
            mc = ModuleContext.provideNew(currentMc.toString(), this.getRTXManager());
        } else if (mapping != null) {
            vcId = mapping.getParameter();
            if (vcId != null && vcId.indexOf("_") > 0) {
                vcId = StringUtils.substringAfter(vcId, "_");
                mc = ModuleContext.provideNew(vcId, this.getRTXManager());
            }
        }

        // Caching the result as the "mc" attribute makes later calls in the same request return
        // this same object; a null result removes the attribute, as the Servlet API does for
        // setAttribute with null.
        request.setAttribute("mc", mc);
        return mc;
    }

    /**
     * Builds the URL to return to: it copies the listed local parameters that are non-null,
     * decides whether to keep "link", adds global preserved parameters and "mc", then appends the
     * encoded query string and, when URL protection is on, a CRC of that query string.
     */
    protected String computeLastURL(Map localContext, Collection localParams, ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request) throws WRSecurityException, EncoderException, RTXException {
        RTXManager rtx = this.getRTXManager();
        Map newLocalMap = new HashMap(localContext.size());
        Iterator encodingParamsIterator = localParams.iterator();

        while (encodingParamsIterator.hasNext()) {
            String localParamName = (String) encodingParamsIterator.next();
            Object localParamValue = localContext.get(localParamName);
            if (localParamValue != null) {
                newLocalMap.put(localParamName, localParamValue);
            }
        }

        String linkParam = BeanHelper.asString(localContext.get("link"));
        boolean linkParamRequired = false;
        String currentPageId = BeanHelper.asString(localContext.get("com.cyderex.rtx.PAGE"));
        // "link" is kept if the current page requires a link id, or its master page does, or the
        // session holds a non-blank attribute named by the link value; without a current page it
        // is always removed.
        if (!StringUtils.isBlank(currentPageId)) {
            linkParamRequired = rtx.getParameterService(currentPageId).isLinkIdRequired();
            if (!linkParamRequired) {
                ModuleContext mc = (ModuleContext) localContext.get("mc");
                RTXPageService mPageService = rtx.getPageService(currentPageId).getMasterPageService(mc);
                if (mPageService != null) {
                    linkParamRequired = rtx.getParameterService(mPageService.getId()).isLinkIdRequired();
                }
            }

            if (!linkParamRequired) {
                HttpSession httpSession = request.getSession(false);
                if (httpSession != null) {
                    linkParamRequired = !StringUtils.isBlank(BeanHelper.asString(httpSession.getAttribute(linkParam)));
                }
            }
        }

        if (linkParamRequired) {
            newLocalMap.put("link", linkParam);
        } else {
            newLocalMap.remove("link");
        }

        // Global preserved parameters are added after the local ones, so their values from the
        // local context overwrite any same-named local entry.
        Set globalParams = rtx.getModelService().getGlobalPreservedParameters();
        Iterator i = globalParams.iterator();

        while (i.hasNext()) {
            String globalParamName = (String) i.next();
            Object globalParamValue = localContext.get(globalParamName);
            if (globalParamValue != null) {
                newLocalMap.put(globalParamName, globalParamValue);
            }
        }

        newLocalMap.put("mc", localContext.get("mc"));
        String targetId = this.getId(actionMapping);
        String lastURL = null;
        ServletContext servletContext = this.servlet.getServletContext();
        boolean autoRededirect = Boolean.TRUE.equals(request.getAttribute("com.cyderex.struts.REDIRECT"));
        String lastURLQueryString;
        String crc;
        // Fragment-key URLs are used only when the request was flagged for redirect and the
        // servlet context enables them; the result is then absolute, built from the absolute
        // context plus the computed path.
        if (autoRededirect && Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY"))) {
            lastURL = (new StringBuffer(String.valueOf(this.getHttpRequestHelper().getAbsoluteURLContext(servletContext, request)))).append('/').toString();
            lastURL = (new StringBuffer(String.valueOf(lastURL))).append(URLFragmentsHelper.computePath(targetId, servletContext, this.getSessionContext(request), newLocalMap)).toString();
        } else {
            // Otherwise the URL is relative to the context: the model's URL name or, failing that,
            // the target id, plus the extension, e.g. "orders" with no URL name gives
            // "/orders.do".
            String path = StringUtils.defaultIfEmpty(rtx.getModelService().getURLName(targetId), targetId);
            lastURLQueryString = this.getURLExtension(servletContext);
            lastURL = (new StringBuffer("/")).append(path).append(lastURLQueryString).toString();
        }

        URLCodec urlCodec = (URLCodec) servletContext.getAttribute("com.cyderex.struts.URL_CODEC");
        FastURLEncoder encodingParams = new FastURLEncoder(urlCodec);
        lastURLQueryString = this.getHttpRequestHelper().buildQueryString(newLocalMap, encodingParams, request);
        // With an empty query string neither "?" nor a CRC is added.
        if (!lastURLQueryString.equals("")) {
            lastURL = (new StringBuffer(String.valueOf(lastURL))).append('?').append(lastURLQueryString).toString();
            if (SecurityHelper.protectURLs(servletContext)) {
                crc = this.getHttpRequestHelper().getCRC(lastURLQueryString, request);
                if (!StringUtils.isBlank(crc)) {
                    lastURL = (new StringBuffer(String.valueOf(lastURL))).append("&CRC=").append(crc).toString();
                }
            }
        }

        return lastURL;
    }

    /**
     * Falls back to ".do" when the servlet context has no non-empty extension attribute.
     */
    protected String getURLExtension(ServletContext srvContext) {
        String srvMappingExt = (String) srvContext.getAttribute("com.cyderex.struts.URL_EXT_KEY");
        return StringUtils.defaultIfEmpty(srvMappingExt, ".do");
    }

    protected String getRequestAttributeOrParameter(HttpServletRequest request, String attrName) {
        return this.getHttpRequestHelper().getRequestAttributeOrParameter(request, attrName);
    }

    /**
     * Arrays and collections are rendered as comma-joined element strings in brackets, everything
     * else as its own string; null values render as "". Elements are collected until the running
     * length reaches maxLength, so the joined text can exceed it before abbreviate cuts it.
     * Example: ["abc","defgh"] with maxLength 6 collects both (lengths 3, then 8), joins to "abc,
     * defgh" and abbreviates to "abc...", giving "[abc...]". The brackets come on top of
     * maxLength.
     */
    protected final String computeLogMessage(Object parameter, int maxLength) {
        String paramsMessage = null;
        List displayedParams;
        String stringParam;
        Object param;
        int currTotLength;
        if (parameter instanceof Object[]) {
            displayedParams = new ArrayList();
            currTotLength = 0;
            Object[] params = (Object[]) parameter;

            for (int i = 0; i < params.length && currTotLength < maxLength; ++i) {
                param = params[i];
                stringParam = ObjectUtils.toString(param);
                currTotLength += stringParam.length();
                displayedParams.add(stringParam);
            }

            paramsMessage = StringUtils.join(displayedParams, ", ");
        } else if (parameter instanceof Collection) {
            displayedParams = new ArrayList();
            currTotLength = 0;
            Collection params = (Collection) parameter;

            // Here the length is added in the loop's update step, after the element is added,
            // which matches the array branch above.
            for (Iterator i = params.iterator(); i.hasNext() && currTotLength < maxLength; currTotLength += stringParam.length()) {
                param = i.next();
                stringParam = ObjectUtils.toString(param);
                displayedParams.add(stringParam);
            }

            paramsMessage = StringUtils.join(displayedParams, ", ");
        }

        String value;
        if (paramsMessage != null) {
            paramsMessage = StringUtils.abbreviate(paramsMessage, maxLength);
            value = (new StringBuffer("[")).append(paramsMessage).append("]").toString();
        } else {
            value = StringUtils.abbreviate(ObjectUtils.toString(parameter), maxLength);
        }

        return value;
    }

    /**
     * Uses the model's URL name when it is non-blank; otherwise an area id is used as is, and any
     * other id falls back to getURLName or the id itself.
     */
    protected String getPath(String moduleId) throws RTXException {
        RTXManager mgr = this.getRTXManager();
        String path = mgr.getModelService().getURLName(moduleId);
        if (!StringUtils.isBlank(path)) {
            return path;
        } else {
            ModelService ms = mgr.getModelService();
            if (ms.isArea(moduleId)) {
                path = moduleId;
            } else {
                path = StringUtils.defaultIfEmpty(ms.getURLName(moduleId), moduleId);
            }

            return path;
        }
    }

    /**
     * Stores the client address, followed by ",sessionId" when a session already exists;
     * getSession(false) keeps this from creating one.
     */
    protected void storeRemoteAddress(Map localContext, HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        sb.append(StringUtils.defaultString(request.getRemoteAddr()));
        HttpSession session = request.getSession(false);
        if (session != null) {
            sb.append(',');
            sb.append(session.getId());
        }

        localContext.put("com.cyderex.rtx.REMOTE_ADDRESS", sb.toString());
    }

    /**
     * Merges the request's virtual files into the session's set, creating the session if needed.
     * The set is set on the session again after merging so a newly created set is stored.
     */
    protected void registerVirtualFiles(Map localContext, HttpServletRequest request) {
        Set virtualFiles = (Set) localContext.get("com.cyderex.rtx.VIRTUAL_FILES");
        if (virtualFiles != null && !virtualFiles.isEmpty()) {
            HttpSession httpSession = request.getSession();
            Set sessionVirtualFiles = (Set) httpSession.getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
            if (sessionVirtualFiles == null) {
                sessionVirtualFiles = new HashSet();
            }

            sessionVirtualFiles.addAll(virtualFiles);
            httpSession.setAttribute("com.cyderex.rtx.VIRTUAL_FILES", sessionVirtualFiles);
        }

    }

    /**
     * The level check avoids building the prefixed message when debug logging is off; the info and
     * error variants below do the same.
     */
    protected void logDebug(String msg, ActionMapping mapping) {
        if (LOG.isDebugEnabled()) {
            LOG.debug((new StringBuffer(String.valueOf(this.getLogQualifier(mapping)))).append(msg).toString());
        }

    }

    protected void logInfo(String msg, ActionMapping mapping) {
        if (LOG.isInfoEnabled()) {
            LOG.info((new StringBuffer(String.valueOf(this.getLogQualifier(mapping)))).append(msg).toString());
        }

    }

    protected void logError(String msg, Throwable t, ActionMapping mapping) {
        if (LOG.isErrorEnabled()) {
            LOG.error((new StringBuffer(String.valueOf(this.getLogQualifier(mapping)))).append(msg).toString(), t);
        }

    }

    /**
     * Prefix is the LogHelper qualifier followed by the mapping path in brackets, e.g.
     * "...[/login]"; the mapping must not be null.
     */
    protected String getLogQualifier(ActionMapping mapping) {
        return (new StringBuffer(String.valueOf(LogHelper.getQualifier()))).append('[').append(mapping.getPath()).append(']').toString();
    }

    static {
        LOG = LogFactory.getLog(AbstractWRAction.class);
    }
}
