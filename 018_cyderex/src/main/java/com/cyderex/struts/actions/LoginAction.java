/*
 * Handles a login form post: it reads the credentials and return URL, rejects a return URL that is
 * not local, and copies its global preserved parameters onto the request. It then authenticates
 * against the RTX authentication service within the resolved session context and starts the Quartz
 * user login on success. Finally it updates the credentials cookie and redirects the browser back
 * to the return URL.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.QuartzService;
import com.cyderex.struts.CookiesHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends AbstractWRAction {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.logDebug("================== Entering Login Action ==================", mapping);
        request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
        if (form == null) {
            throw new ServletException("Missing form bean");
        } else {
            String userName = BeanUtils.getProperty(form, "userName");
            String password = BeanUtils.getProperty(form, "password");
            // The password is cleared from the form bean right after reading, so it is not left on
            // the form.
            BeanUtils.setProperty(form, "password", null);
            String lastURL = BeanUtils.getProperty(form, "lastURL");
            this.logDebug((new StringBuffer("lastURL: ")).append(lastURL).toString(), mapping);
            // A null lastURL is an error, but an empty or blank one passes isLocalURL and skips
            // the parameter copying.
            if (lastURL == null) {
                throw new ServletException("Missing lastURL form bean property");
            } else if (!this.isLocalURL(lastURL, request)) {
                throw new ServletException("Invalid lastURL form bean property");
            } else {
                if (!StringUtils.isBlank(lastURL)) {
                    // Global preserved parameters from lastURL's query string become request
                    // attributes before getSessionContext runs, so values such as msessionId
                    // carried in that URL can take part in choosing the session context.
                    Map lastURLParams = this.getHttpRequestHelper().extractQueryParameters(lastURL, request);
                    Set globalParams = this.getRTXManager().getModelService().getGlobalPreservedParameters();
                    Iterator i = globalParams.iterator();

                    while (i.hasNext()) {
                        String key = (String) i.next();
                        if (!StringUtils.isBlank(key)) {
                            Object value = lastURLParams.get(key);
                            if (value != null) {
                                request.setAttribute(key, value);
                            }
                        }
                    }
                }

                this.logDebug((new StringBuffer("Redirecting to: ")).append(lastURL).toString(), mapping);
                // encodeURL lets the container add session tracking to the redirect target when
                // needed.
                lastURL = response.encodeURL(lastURL);
                Map operationContext = ContextFactory.createNewLocalContext();
                operationContext.put("HTTP_SERVLET_REQUEST", request);
                operationContext.put("HTTP_SERVLET_RESPONSE", response);
                operationContext.put("http-servlet-request", request);
                operationContext.put("http-servlet-response", response);
                operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));
                Map sessionContext = this.getSessionContext(request);
                // Authentication is attempted only for a non-blank user name; the Quartz userLogin
                // call runs only when performLogin returns non-null.
                if (!StringUtils.isBlank(userName)) {
                    RTXAuthenticationService authService = this.getRTXManager().getAuthenticationService();
                    if (authService.performLogin(userName, password, operationContext, sessionContext) != null) {
                        ((QuartzService) this.getRTXManager().getService("_quartz")).userLogin(sessionContext);
                    }
                }

                // The cookie is updated whether or not a login happened, and it is created only
                // when the form's rememberCredentials property is exactly "true".
                boolean createCredentialsCookie = "true".equals(BeanUtils.getProperty(form, "rememberCredentials"));
                CookiesHelper.udpateCredentialsCookie(createCredentialsCookie, request, response);
                this.logDebug("================== Leaving Login action ==================", mapping);
                return new ActionForward(lastURL, true);
            }
        }
    }

    private boolean isLocalURL(String url, HttpServletRequest request) throws Exception {
        for (int i = 0; i < url.length(); ++i) {
            if (url.charAt(i) < ' ' || url.charAt(i) == 0x7F) {
                return false;
            }
        }
        String trimmed = url.trim();
        if (trimmed.length() == 0) {
            return true;
        }
        ServletContext servletContext = this.getServlet().getServletContext();
        String absoluteContext = String.valueOf(this.getHttpRequestHelper().getAbsoluteURLContext(servletContext, request));
        if (trimmed.equals(absoluteContext) || trimmed.startsWith(absoluteContext + "/")) {
            return true;
        }
        // Leading "//", "/\" or "\" is rejected because browsers can treat such paths as pointing
        // to another host.
        if (trimmed.startsWith("//") || trimmed.startsWith("/\\") || trimmed.startsWith("\\")) {
            return false;
        }
        // A colon before the first "/", "?" or "#" marks a scheme such as "javascript:" and
        // rejects the URL, while "page.do?x=a:b" passes because its head "page.do" has no colon.
        int end = StringUtils.indexOfAny(trimmed, "/?#");
        String head = end < 0 ? trimmed : trimmed.substring(0, end);
        return head.indexOf(':') < 0;
    }
}
