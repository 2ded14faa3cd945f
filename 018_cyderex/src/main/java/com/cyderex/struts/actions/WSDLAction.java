package com.cyderex.struts.actions;

import com.cyderex.struts.HttpRequestHelper;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class is the Struts Action preparing the request attributes used by the
 * WSDL page and forwarding to it.
 */
public class WSDLAction extends AbstractWRAction {
    private static final Pattern PORT_PATTERN = Pattern.compile(":[0-9.]+");


    /**
     * Stores in the request the absolute context URLs (secure and plain, with and
     * without port); when the request scheme is HTTPS the secure URL is used for both.
     * Each element listed in the "elements" mapping property is flagged in the request.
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
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        logDebug("================== Entering WSDL Action ==================", mapping);
        HttpRequestHelper requestHelper = getHttpRequestHelper();
        String secureAbsoluteContextURL = requestHelper.getAbsoluteURLContext(true, req);
        req.setAttribute("com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_URL", secureAbsoluteContextURL);
        req.setAttribute("com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL", PORT_PATTERN.matcher(
                secureAbsoluteContextURL).replaceAll(StringUtils.EMPTY));
        // Over HTTPS the plain attributes receive the secure URL, so both pairs hold the same
        // values.
        if ("https".equalsIgnoreCase(req.getScheme())) {
            req.setAttribute("com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_URL", secureAbsoluteContextURL);
            req.setAttribute("com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL", PORT_PATTERN.matcher(
                    secureAbsoluteContextURL).replaceAll(StringUtils.EMPTY));
        }
        else {
            req.setAttribute("com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_URL", requestHelper.getAbsoluteURLContext(
                    false, req));
            req.setAttribute("com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL", PORT_PATTERN.matcher(
                    requestHelper.getAbsoluteURLContext(false, req)).replaceAll(StringUtils.EMPTY));
        }
        String elements = mapping.getProperty("elements");
        if (elements != null) {
            // StringUtils.split skips empty tokens, so "a||b" gives two names. Each name becomes a
            // request attribute set to TRUE.
            String[] elems = StringUtils.split(elements, "|");
            for (int i = 0; i < elems.length; i++) {
                req.setAttribute(elems[i], Boolean.TRUE);
            }
        }
        logDebug("================== Leaving WSDL Action ==================", mapping);
        return new ActionForward("/_wsdl.jsp");
    }
}
