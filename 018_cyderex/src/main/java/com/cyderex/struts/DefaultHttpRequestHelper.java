/*
 * Gives the Struts layer one place to read and shape HTTP request data. It finds or creates the
 * page and session context maps kept as attributes, builds absolute application URLs, and converts
 * between parameter maps and query strings. Several values travel as one string: each value is
 * URL-encoded, any '*' or '_' is prefixed with '*', and the values are joined by '_'.
 * unescapeValue splits them back, so encodeValue/buildQueryString and
 * extranctParameter/extractQueryParameters must keep the same scheme. Settings come from servlet
 * context attributes, and a digest appended as '&CRC=' lets getCRC sign query strings that
 * checkCRC later verifies.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.struts.security.SecurityHelper;
import com.cyderex.struts.security.SecurityInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionMapping;

/**
 * Helper class for working with the underlying ServletRequest.
 */
public class DefaultHttpRequestHelper implements HttpRequestHelper {

    /** Server log. */
    protected final static Log LOG = LogFactory
            .getLog(HttpRequestHelper.class);

    /** Servlet context for this application. */
    protected ServletContext servletContext;

    /** Preamble of the URL digest parameter. */
    private static final String DIGEST_PREAMBLE = "&CRC=";

    /**
     * Constructs a new instance of the request helper. 
     * @param servletContext The ServletContext for this application.
     */
    public DefaultHttpRequestHelper(ServletContext servletContext) {
        super();

        // Kept for the object's lifetime. Every setting below (server name, ports, context path,
        // URL codec, security info, manager) is read from its attributes, so those must be set
        // before the methods that need them are called.
        this.servletContext = servletContext;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#locatePageContext(javax.servlet.http.HttpServletRequest)
     */
    public Map locatePageContext(HttpServletRequest request) {
        // The page context lives in a request attribute, so it is shared by all callers within one
        // request and dropped with it; the first call creates it and later calls get the same map.
        Map pageContext = (Map) request
                .getAttribute("com.cyderex.struts.PAGE_CONTEXT");

        if (pageContext != null) {
            return pageContext;
        } else {
            pageContext = ContextFactory.createNewLocalContext();
            request.setAttribute("com.cyderex.struts.PAGE_CONTEXT", pageContext);

            return pageContext;
        }
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#locateSessionContext(javax.servlet.http.HttpServletRequest)
     */
    public Map locateSessionContext(HttpServletRequest request) {
        // In SOAP or REST mode the session context is a request attribute instead of an
        // HttpSession attribute, so such requests never create a session here and the map lasts
        // only for that request.
        if (Boolean.TRUE.equals(request
                .getAttribute("com.cyderex.struts.SOAP_MODE"))
                || Boolean.TRUE.equals(request
                        .getAttribute("com.cyderex.struts.REST_MODE"))) {
            Map sessionContext = (Map) request
                    .getAttribute("com.cyderex.struts.SESSION_CONTEXT");

            if (sessionContext != null) {
                return sessionContext;
            } else {
                sessionContext = ContextFactory.createNewSessionContext();
                request.setAttribute("com.cyderex.struts.SESSION_CONTEXT",
                        sessionContext);

                return sessionContext;
            }
        } else {
            // Otherwise the HttpSession is used; getSession() creates one when the client has
            // none.
            return locateSessionContext(request.getSession());
        }
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#locateSessionContext(javax.servlet.http.HttpSession)
     */
    public Map locateSessionContext(HttpSession session) {
        // The first caller in a session creates and stores the map, and later callers in that
        // session receive the same instance.
        Map sessionContext = (Map) session
                .getAttribute("com.cyderex.struts.SESSION_CONTEXT");

        if (sessionContext != null) {
            return sessionContext;
        } else {
            sessionContext = ContextFactory.createNewSessionContext();
            session.setAttribute("com.cyderex.struts.SESSION_CONTEXT",
                    sessionContext);

            return sessionContext;
        }
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#getAbsoluteURLContext(boolean, javax.servlet.http.HttpServletRequest)
     */
    public String getAbsoluteURLContext(boolean secureConnection,
            HttpServletRequest request) throws RTXException {
        // Uses the helper's own servlet context; the caller decides the scheme.
        return getAbsoluteURLContext(secureConnection, servletContext, request);
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#getAbsoluteURLContext(javax.servlet.ServletContext, javax.servlet.ServletRequest)
     */
    public String getAbsoluteURLContext(ServletContext servletContext,
            ServletRequest request) throws RTXException {
        // The scheme follows the request: https only when a request is given and reports itself
        // secure, so a null request yields http.
        boolean secureConnection = (request != null && request.isSecure());

        return getAbsoluteURLContext(secureConnection, servletContext, request);
    }

    /**
     * Constructs an absolute root-context URL to the web application base. The server name and context path are
     * taken from the servlet context attributes when available; otherwise they are taken from the request, and an
     * exception is thrown when the request is null.
     * 
     * @param secureConnection secure connection (https?)
     * @param servletContext The ServletContext.
     * @param request the HttpServletRequest
     * @return an absolute root-context URL to the web application.
     * @throws RTXException if the server name or context path cannot be determined.
     */
    protected String getAbsoluteURLContext(boolean secureConnection,
            ServletContext servletContext, ServletRequest request)
            throws RTXException {
        StringBuffer url = new StringBuffer();

        // build the server name, port and context path
        if (secureConnection) {
            url.append("https://");
        } else {
            url.append("http://");
        }

        // A configured SERVER_NAME attribute takes precedence over anything in the request.
        String serverName = (String) servletContext
                .getAttribute("com.cyderex.struts.SERVER_NAME");

        if (StringUtils.isBlank(serverName)) {
            // Next comes the Host header minus any port: 'shop:8443' gives 'shop', and a header
            // with no colon is kept whole. A missing header or a non-HTTP request leaves the name
            // empty.
            String headerHost = (request instanceof HttpServletRequest) ? ((HttpServletRequest) request)
                    .getHeader("Host")
                    : null;
            serverName = StringUtils
                    .defaultString(StringUtils.substringBeforeLast(headerHost,
                            ":")).trim();
        }

        // The request's server name is the last resort; with no request there is nothing left to
        // use, so the method throws.
        if (StringUtils.isBlank(serverName)) {
            if (request == null) {
                throw new RTXException("Missing init parameter 'serverName'");
            }

            serverName = request.getServerName();
        }
        url.append(serverName);

        if (secureConnection) {
            Integer port = (Integer) servletContext
                    .getAttribute("com.cyderex.struts.HTTPS_PORT");

            if (port != null && port.intValue() != 443) {
                url.append(new StringBuffer(":").append(port));
            }
        } else {
            Integer port = (Integer) servletContext
                    .getAttribute("com.cyderex.struts.HTTP_PORT");

            if (port != null && port.intValue() != 80) {
                url.append(new StringBuffer(":").append(port));
            }
        }

        String contextPath = (String) servletContext
                .getAttribute("com.cyderex.struts.CONTEXT_PATH");

        if (StringUtils.isBlank(contextPath)) {
            if (request == null) {
                throw new RTXException("Missing init parameter 'contextPath'");
            }

            // A configured CONTEXT_PATH wins; otherwise the request must be an HttpServletRequest,
            // because it is cast here.
            contextPath = ((HttpServletRequest) request).getContextPath();
        }

        url.append(StringUtils.removeEnd(contextPath, "/"));

        return url.toString();
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#buildQueryString(java.util.Map, com.cyderex.struts.FastURLEncoder, javax.servlet.http.HttpServletRequest)
     */
    public String buildQueryString(Map params, FastURLEncoder urlEncoder,
            HttpServletRequest request) throws EncoderException {
        // We use a StringBuffer to generate the query
        StringBuffer queryString = new StringBuffer();

        // Build query string using the GET parameter style (i.e. name=value)
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = entry.getKey().toString();
            // Entries whose value encodes to null (a null value or an empty array) are left out of
            // the query entirely.
            String value = encodeValue(entry.getValue(), urlEncoder);

            if (value != null) {
                // Keys go through the same caching encoder as the values, so repeated names are
                // encoded once.
                queryString.append(urlEncoder.encode(key));
                queryString.append('=');
                queryString.append(value);
                queryString.append('&');
            }
        }

        // Every pair ends with '&', so the last character is cut. {a=[1,2], b=x} gives
        // 'a=1_2&b=x', with pairs in the map's iteration order.
        if (queryString.length() > 2) { // Remove last '&'
            return queryString.substring(0, queryString.length() - 1);
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#extractParameters(java.util.Collection, javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionMapping)
     */
    public Map extractParameters(Collection paramNames,
            HttpServletRequest request, ActionMapping mapping)
            throws DecoderException {
        // Debug start of processing
        logDebug("Extracting HTTP request parameters", mapping); //$NON-NLS-1$

        // Extract parameters
        Map params = new HashMap();

        // Lookup each single parameter
        for (Iterator i = paramNames.iterator(); i.hasNext();) {
            // Names must be Strings. A name found neither as an attribute nor as a parameter is
            // not put in the map, so callers see an absent key rather than a null value.
            String paramName = (String) i.next();
            Object paramValue = extranctParameter(paramName, request);

            if (paramValue != null) {
                params.put(paramName, paramValue);
            }
        }

        // Debug params
        if (LOG.isDebugEnabled()) {
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();

                // ArrayUtils.toString prints arrays as '{x,y}' and other values through toString.
                // The text is cut to 300 characters so large values do not flood the debug log.
                String msg = ArrayUtils.toString(entry.getValue(),
                        StringUtils.EMPTY);
                logDebug(new StringBuffer().append(entry.getKey()).append("=")
                        .append(StringUtils.abbreviate(msg, 300))
                        .toString(), mapping);
            }
        }
     

        return params;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#extractGlobalPreservedParameters(javax.servlet.http.HttpServletRequest, org.apache.struts.action.ActionMapping)
     */
    public Map extractGlobalPreservedParameters(HttpServletRequest request,
            ActionMapping mapping) throws DecoderException {
        // Extract parameters
        Map params = new HashMap();
        try {
            // The names of the globally preserved parameters come from the manager's model
            // service; the manager must be stored in the context under the RTX attribute.
            Collection globalParams = getManager() .getModelService()
                    .getGlobalPreservedParameters();

            if (!globalParams.isEmpty()) {
                for (Iterator i = globalParams.iterator(); i.hasNext();) {
                    String paramName = (String) i.next();
                    Object paramValue = extranctParameter(paramName, request);

                    if (paramValue != null) {
                        params.put(paramName, paramValue);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including a missing manager, is rethrown as a DecoderException that
            // carries only the original message, so callers handle a single checked exception
            // type.
            throw new DecoderException(e.getMessage());
        }

        // Debug params
        if (LOG.isDebugEnabled()) {
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();

                String msg = ArrayUtils.toString(entry.getValue(),
                        StringUtils.EMPTY);
                logDebug(new StringBuffer().append(entry.getKey()).append("=")
                        .append(StringUtils.abbreviate(msg, 300))
                        .toString(), mapping);
            }
        }

        return params;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#extractQueryParameters(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    public Map extractQueryParameters(String queryString,
            HttpServletRequest request) throws DecoderException {
        // The codec must be stored in the servlet context; it decodes each value after the '_'
        // split.
        URLCodec urlCodec = (URLCodec) servletContext
                .getAttribute("com.cyderex.struts.URL_CODEC");

        // Init parameters map
        Map queryParams = new HashMap();

        // Parse query string
        queryString = queryString.substring(queryString.indexOf('?') + 1);
        // Everything up to the first '?' has been dropped, and a string without '?' is kept whole.
        // split ignores empty pieces, so '&&' between pairs does no harm.
        String params[] = StringUtils.split(queryString, '&');

        // Parse parameter list
        for (int i = 0; i < params.length; i++) {
            // Only pairs that split into exactly two tokens are kept. Because split skips empty
            // tokens, 'a=' and '=b' (one token) and 'a=b=c' (three tokens) are all ignored.
            String tokens[] = StringUtils.split(params[i], '=');

            // Store read parameters
            if (tokens.length == 2) {
                String name = tokens[0];
                // Values are split on unescaped '_' before URL decoding, the reverse of
                // encodeValue's order, so a '*_' produced by escapeValue stays inside its value.
                String[] values = unescapeValue(tokens[1]);
                for (int j = 0; j < values.length; j++) {
                    values[j] = urlCodec.decode(values[j]);
                }
                // Repeated names accumulate: '?a=1_2&a=3&b=x' collects a as [1,2,3] and b as [x].
                List listValues = (List) queryParams.get(name);
                if (listValues == null) {
                    listValues = new ArrayList(Arrays.asList(values));
                     queryParams.put(name, listValues);
                }
                else {
                    listValues.addAll( Arrays.asList(values) );
                }
            }
        }


        // Collapses the lists: a single value becomes a String and several become a String[]. The
        // example therefore gives a={1,2,3} and b='x', the same shapes that extranctParameter
        // returns.
        for (Iterator i = queryParams.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            List values = (List) entry.getValue();
            if (values.size() == 1) {
                entry.setValue( values.get(0) );
            }
            else {
                entry.setValue( values.toArray(ArrayUtils.EMPTY_STRING_ARRAY) );
            }
        }
        return queryParams;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#extranctParameter(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    public Object extranctParameter(String name, HttpServletRequest request) {
        // A request attribute with the same name overrides the submitted parameter and is returned
        // as it is, without unescaping.
        Object attrValue = request.getAttribute(name);
        if (attrValue != null) {
            return attrValue;
        }
        String values[] = request.getParameterValues(name);

        if (ArrayUtils.isEmpty(values)) {
            return null;
        }

        // Several submitted values are returned unchanged, with no '_' splitting or unescaping.
        if (values.length > 1) {
            return values;
        }

        // A single value is split on unescaped '_'. 'a*_b' gives the String 'a_b' and '1_2' gives
        // the array {1,2}. An empty value gives an empty array, because unescapeValue('') returns
        // no elements.
        String[] unescapedValues = unescapeValue(values[0]);

        if (unescapedValues.length == 1) {
            return unescapedValues[0];
        }

        return unescapedValues;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#getParameterStartingWith(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    public String getParameterStartingWith(String prefix,
            HttpServletRequest request) {
         // Look in attributes.
            
         for (Enumeration attrNames=request.getAttributeNames();  attrNames.hasMoreElements();) {
             // Attribute names are checked first and returned whole, without the coordinate
             // trimming applied to parameters.
             String attrName=(String)attrNames.nextElement();
             if (attrName.startsWith(prefix)) {
                 return attrName;
             }
         }
        // When several parameters match, the first one the enumeration yields is returned.
        for (Enumeration paramNames = request.getParameterNames(); paramNames.hasMoreElements();) {
            String candidate = (String) paramNames.nextElement();
            if (candidate.startsWith(prefix)) {
                // An image button named 'button:save' submits 'button:save.x' and 'button:save.y';
                // both map back to 'button:save'.
                if (candidate.endsWith(".x") || candidate.endsWith(".y")) {
                    // Remove image button coordinates from action name.
                    return candidate.substring(0, candidate.length() - 2); 
                }
                return candidate;
            }
        }
        return null;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#getRequestAttributeOrParameter(javax.servlet.http.HttpServletRequest, java.lang.String)
     */
    public String getRequestAttributeOrParameter(HttpServletRequest request,
            String name) {
        // Looks at the attribute first, then the parameter; absence in both gives an empty string
        // rather than null.
        String currentValue = BeanHelper.asString(request.getAttribute(name));
        if (currentValue == null) {
            currentValue = BeanHelper.asString(request.getParameter(name));
        }
        if (currentValue == null) {
            return "";
        }
        return currentValue;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#getNavigatedLinkId(javax.servlet.http.HttpServletRequest)
     */
    public String getNavigatedLinkId(HttpServletRequest request) {
        // The link is searched in priority order: a name with prefix 'button:', then 'button#',
        // then a 'link' parameter, then a 'link' attribute.
        String linkId = getParameterStartingWith("button:",
                request);

        if (linkId == null) {
            linkId = getParameterStartingWith("button#",
                    request);
        }

        if (linkId == null) {
            linkId = request.getParameter("link");

            if (linkId == null) {
                linkId = BeanHelper.asString(request
                        .getAttribute("link"));
            }
        }

        // Any suffix from the first '_' on is dropped unless '_' is the first character:
        // 'button:save_3' becomes 'button:save' and then 'save'.
        if (linkId != null && linkId.indexOf("_") > 0) {
            linkId = StringUtils.substringBefore(linkId, "_");
        }
       
        // removeStart leaves null as null and strips only a leading prefix, so 'link' values
        // without one pass through unchanged.
        linkId=StringUtils.removeStart(linkId,"button:");
        linkId=StringUtils.removeStart(linkId,"button#");
        
        // An empty id, such as one from an empty 'link' parameter, is reported as null.
        return StringUtils.defaultIfEmpty(linkId, null);
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#computeStartPage(javax.servlet.http.HttpServletRequest)
     */
    public String computeStartPage(HttpServletRequest request) {
        // A value already computed in this request is reused, so later calls return the same start
        // page without reading 'sp' again.
        String startPage = (String) request
                .getAttribute("com.cyderex.struts.LAST_PAGE");
        if (!StringUtils.isEmpty(startPage)) {
            return startPage;
        }

        // A non-empty 'sp' parameter takes precedence over an 'sp' attribute.
        startPage = request.getParameter("sp");
        if (StringUtils.isEmpty(startPage)) {
            startPage = BeanHelper.asString(request
                    .getAttribute("sp"));
        }

        // The result is stored even when null or empty; because the check above skips empty
        // values, such a result is computed again on the next call.
        request.setAttribute("com.cyderex.struts.LAST_PAGE", startPage);
        return startPage;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#getCRC(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    public String getCRC(String queryString, HttpServletRequest request)
            throws WRSecurityException {

        // No digest for an empty query string
        if (StringUtils.isBlank(queryString)) {
            return null;
        }

        // Skip CRC control if needed
        SecurityInfo secInfo = (SecurityInfo) servletContext
                .getAttribute("com.cyderex.struts.SECURITY_INFO");

        // Without a SECURITY_INFO attribute no digest is made: null is returned here and checkCRC
        // accepts every request.
        if (secInfo == null) {
            return null;
        }

        // Add the session id to the digest id if required
        String digestId = secInfo.digestId;

        // With digestWithSession the digest key also includes the session id; getSession() creates
        // a session if none exists.
        if (secInfo.digestWithSession) {
            digestId = digestId + request.getSession().getId();
        }

        try {
            // Create the digest
            if (secInfo.useCRC()) {
                // useCRC selects the two-argument digest; otherwise the SecurityInfo is passed
                // along as well. Any failure is wrapped in a WRSecurityException.
                return SecurityHelper.digestMessage(queryString, digestId);
            } else {
                return SecurityHelper.digestMessage(queryString, digestId,
                        secInfo);
            }
        } catch (Exception e) {
            throw new WRSecurityException(e);
        }
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#checkCRC(java.lang.String, javax.servlet.http.HttpServletRequest)
     */
    public void checkCRC(String queryString, HttpServletRequest request)
            throws WRSecurityException {

        // Do not check CRC on empty query or POST request
        if (StringUtils.isBlank(queryString)
                || "POST".equals(request.getMethod())) {
            return;
        }

        // Skip CRC control if needed
        SecurityInfo secInfo = (SecurityInfo) servletContext
                .getAttribute("com.cyderex.struts.SECURITY_INFO");

        if (secInfo == null) {
            return;
        }

        // Extract the digest information, if any
        if (queryString.indexOf(DIGEST_PREAMBLE) == -1) {
            // Once security info is set, a GET with a non-blank query must carry the digest. The
            // marker includes '&', so the digest cannot be the first parameter.
            throw new WRSecurityException("Invalid Request, "
                    + "the mandatory control code parameter is missing.");
        }

        // Splits at the last marker: 'a=1&CRC=xyz' yields the digest 'xyz' and the signed part
        // 'a=1', which is digested again and compared.
        String crc = StringUtils.substringAfterLast(queryString,
                DIGEST_PREAMBLE);
        queryString = StringUtils.substringBeforeLast(queryString, DIGEST_PREAMBLE);

        // If nothing precedes the marker, getCRC returns null and the comparison below fails, so
        // the request is rejected.
        String crc2 = getCRC(queryString, request);

        // Compare
        if (!crc.equals(crc2)) {
            throw new WRSecurityException(
                    "Invalid Request, "
                            + "the control code parameter is wrong.");
        }
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#encodeBLOBPath(java.lang.String, org.apache.commons.codec.net.URLCodec)
     */
    public String encodeBLOBPath(String path, URLCodec urlCodec) {
        // Null or empty paths, and a missing codec, return the input untouched.
        if (StringUtils.isEmpty(path) || urlCodec == null) {
            return path;
        }
        StringBuffer newPath = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        int count = path.length();
        boolean firstQuestionMark = true;
        // Each '/' and the first '?' are separators and are copied literally; the text between
        // them is URL-encoded on its own. 'docs/my file.pdf?id=1' becomes
        // 'docs/my%20file.pdf?id%3D1', and any later '?' is encoded within its segment.
        for (int i = 0; i < count; i++) {
            char c = path.charAt(i);
            if (c == '/' || (firstQuestionMark && c == '?')) {
                if (c == '?') {
                    firstQuestionMark = false;
                }
                if (tmp.length() > 0) {
                    try {
                        // URLCodec writes spaces as '+', which a path would read as a literal
                        // plus, so they are rewritten as '%20'.
                        newPath.append(StringUtils.replace(
                                urlCodec.encode(tmp.toString()), "+", "%20"));
                    } catch (EncoderException e) {
                        // An encoding failure keeps the raw segment instead of failing the whole
                        // path.
                        newPath.append(tmp);
                    }
                    tmp.setLength(0);
                }
                newPath.append(c);
            } else {
                tmp.append(c);
            }
        }
        // Flushes the final segment, which has no separator after it.
        if (tmp.length() > 0) {
            try {
                newPath.append(StringUtils.replace(urlCodec.encode(tmp
                        .toString()), "+", "%20"));
            } catch (EncoderException e) {
                newPath.append(tmp);
            }
        }
        return newPath.toString();
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#decodeBLOBPath(java.lang.String, org.apache.commons.codec.net.URLCodec)
     */
    public String decodeBLOBPath(String path, URLCodec urlCodec) {
        if (StringUtils.isEmpty(path) || urlCodec == null) {
            return path;
        }
        StringBuffer newPath = new StringBuffer();
        StringBuffer tmp = new StringBuffer();
        int count = path.length();
        boolean firstQuestionMark = true;
        for (int i = 0; i < count; i++) {
            char c = path.charAt(i);
            // Uses the same separators as encodeBLOBPath. Each segment is decoded on its own, so a
            // '%2F' inside a segment becomes '/' without splitting that segment.
            if (c == '/' || (firstQuestionMark && c == '?')) {
                if (c == '?') {
                    firstQuestionMark = false;
                }
                if (tmp.length() > 0) {
                    try {
                        // URLCodec decoding also turns '+' into a space.
                        newPath.append(urlCodec.decode(tmp.toString()));
                    } catch (DecoderException e) {
                        // A malformed escape keeps the segment raw.
                        newPath.append(tmp);
                    }
                    tmp.setLength(0);
                }
                newPath.append(c);
            } else {
                tmp.append(c);
            }
        }
        if (tmp.length() > 0) {
            try {
                newPath.append(urlCodec.decode(tmp.toString()));
            } catch (DecoderException e) {
                newPath.append(tmp);
            }
        }
        return newPath.toString();
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#encodeValue(java.lang.Object, com.cyderex.struts.FastURLEncoder)
     */
    public String encodeValue(Object value, FastURLEncoder urlEncoder)
            throws EncoderException {
        String encodedValues[];
        // Arrays and collections become one string: each element's text is URL-encoded, then
        // escaped, then joined with '_'. {'a_b','c'} gives 'a*_b_c', which unescapeValue splits
        // back into the two originals.
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            // An empty array falls through to the final return and yields null, so
            // buildQueryString drops the entry; an empty collection instead yields an empty
            // string.
            if (values.length > 0) {
                encodedValues = new String[values.length];
                for (int j = 0; j < encodedValues.length; j++) {
                    // ObjectUtils.toString turns null elements into empty strings.
                    String jValue = ObjectUtils.toString(values[j]);
                    encodedValues[j] = escapeValue(urlEncoder.encode(jValue));
                }
                return StringUtils.join(encodedValues, '_');
            }
        } else if (value instanceof Collection) {
            Collection collection = (Collection) value;
            encodedValues = new String[collection.size()];
            int pos = 0;
            String iValue;
            for (Iterator iter = collection.iterator(); iter.hasNext();) {
                iValue = ObjectUtils.toString(iter.next());
                encodedValues[pos] = escapeValue(urlEncoder.encode(iValue));
                pos++;
            }
            return StringUtils.join(encodedValues, '_');
        } else if (value != null) {
            // A single value is encoded and escaped the same way, so a '_' in it is not later read
            // as a separator.
            return escapeValue(urlEncoder.encode(value.toString()));
        }
        return null;
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#escapeValue(java.lang.Object)
     */
    public String escapeValue(Object value) {
        // Each '*' and '_' is preceded by '*', so 'a_b*' becomes 'a*_b**'. Every other character,
        // including percent escapes, is copied as it is.
        if (value == null) {
            return null;
        }
        String s = value.toString();
        int length = s.length();
        StringBuffer buffer = new StringBuffer();
        // Twice the length covers the case where every character needs escaping.
        buffer.ensureCapacity(length * 2);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '*' || c == '_') {
                buffer.append('*');
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#unescapeValue(java.lang.String)
     */
    public String[] unescapeValue(String value) {
        // Null yields no values.
        if (value == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        boolean escaping = false;
        int length = value.length();
        StringBuffer buffer = new StringBuffer();
        List values = new ArrayList();
        for (int j = 0; j < length; j++) {
            char c = value.charAt(j);
            // The character after '*' is taken literally whatever it is; a lone trailing '*' is
            // dropped.
            if (escaping) {
                escaping = false;
                buffer.append(c);
            } else if (c == '*') {
                escaping = true;
            } else if (c == '_') {
                // Each unescaped '_' ends a value, even an empty one: 'a__b' gives {a, '', b}.
                values.add(buffer.toString());
                buffer.setLength(0);
                // A trailing '_' adds an empty last value, so 'a_' gives {a, ''} rather than {a}.
                if (j == length - 1) {
                    values.add(StringUtils.EMPTY);
                }
            } else {
                buffer.append(c);
            }
        }
        // The text after the last separator is added only if it is non-empty, so '' gives an empty
        // array and 'a*_b' gives the single value 'a_b'.
        if (length > 0 && buffer.length() > 0) {
            values.add(buffer.toString());
            buffer.setLength(0);
        }
        return (String[]) values.toArray(new String[values.size()]);
    }

    /*
     * @see com.cyderex.struts.HttpRequestHelper#registerVirtualFile(java.io.File, javax.servlet.http.HttpSession)
     */
    public void registerVirtualFile(File file, HttpSession session) {
        // A null file does nothing; otherwise the file is marked for deletion at JVM exit and,
        // when a session is given, recorded in that session's VIRTUAL_FILES set.
        if (file != null) {
            // Set the exit file removal flag
            file.deleteOnExit();

            if(session!=null) {
	            // Update the session-related file list
	            Set sessionVirtualFiles = (Set) session
	                    .getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
	            if (sessionVirtualFiles == null) {
	                sessionVirtualFiles = new HashSet();
	            }
	
	            sessionVirtualFiles.add(file);
	            // Storing the set again puts a newly created set into the session; for an existing
	            // set it stores the same instance once more.
	            session.setAttribute("com.cyderex.rtx.VIRTUAL_FILES",
	                    sessionVirtualFiles);
            }
        }
    }

    /**
     * Utility method for debug logging.
     * @param message The message to log.
     * @param mapping The mapping object.
     */
    protected void logDebug(String message, ActionMapping mapping) {
        // mapping must be non-null whenever debug logging is on, because its path is read.
        // Messages are prefixed with the LogHelper qualifier and the mapping path in brackets.
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append('[')
                    .append(mapping.getPath()).append(']').append(message).toString());
        }
    }

    /**
     * Utility method for error logging.
     * @param message The message to log.
     * @param throwable The exception to log.
     * @param mapping The mapping object.
     */
    protected void logError(String message, Throwable throwable,
            ActionMapping mapping) {
        // Same format as logDebug, with the throwable passed on; mapping must be non-null when
        // error logging is enabled.
        if (LOG.isErrorEnabled()) {
            LOG.error(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append('[')
                    .append(mapping.getPath()).append(']').append(message).toString(),
                    throwable);
        }
    }

    /**
     * Returns the RTXManager from the ServletContext attributes.
     * @return the RTXManager.
     */
    private RTXManager getManager() {
        // Returns null when no manager is stored under the RTX attribute.
        return (RTXManager) servletContext
                .getAttribute("com.cyderex.struts.RTX");
    }
    
    /**
     * Builds a text dump of a request's headers, attributes and parameters, one 'name=value' line
     * each under section titles. Only the first value of each parameter is shown, and array
     * attributes print as '{x,y}'.
     */
    public static String asString(HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        Enumeration en = request.getHeaderNames();
        sb.append("-------- HEADERS ----------\n");
        while (en.hasMoreElements()) {
            String name = BeanHelper.asString(en.nextElement());
            // getHeader returns only the first value of a repeated header.
            sb.append(name + "=" + request.getHeader(name) + "\n");
        }
        sb.append("-------- ATTRIBUTES ----------\n");
        en = request.getAttributeNames();
        while (en.hasMoreElements()) {
            String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "="
                    + ArrayUtils.toString(request.getAttribute(name)) + "\n");
        }
        sb.append("-------- PARAMETERS ----------\n");
        en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String name = BeanHelper.asString(en.nextElement());
            sb.append(name + "=" + ArrayUtils.toString(request.getParameter(name)) + "\n");
        }
        return sb.toString();
    }
}
