/*
 * Rebuilds request state after a failed form validation so the page can be shown again. execute
 * derives a start page id from the form bean name and marks the request as a restore. It then
 * copies the form's hidden "lastURL" query string into request attributes. If the "link" attribute
 * equals "validation-failed" and a restoreURL is supplied, that URL's query string is restored too
 * and the request forwards to its path; otherwise it forwards to the mapping's page service path.
 * Both paths copy parameters through restoreQueryStringContext, which skips names that are form
 * properties.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.URLFragmentsHelper;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RestoreContextAction extends AbstractWRAction {

    public ActionForward execute( ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response ) throws Exception {

        logDebug( "Validation failed: starting to restore context", mapping );

        // A mapping name such as "page1_xFormBean" becomes "page1_x" and then "page1", the part
        // before the first underscore.
        String startPageId = StringUtils.removeEnd( mapping.getName(), "FormBean" );
        startPageId = StringUtils.substringBefore( startPageId, "_" );
        
        request.setAttribute( "com.cyderex.rtx.RESTORE_CONTEXT", Boolean.TRUE );
        request.setAttribute( "sp", startPageId );

        // get last used URL
        restoreHiddenContext( mapping, form, request, "lastURL" );

        // The "link" attribute is not set anywhere in this class, because
        // restoreQueryStringContext skips that name.
        if ( "validation-failed".equals( request.getAttribute( "link" ) ) ) {
            String restoreURL = getRequestAttributeOrParameter( request, "restoreURL" );
            if ( !StringUtils.isBlank( restoreURL ) ) {
                request.setAttribute( "restoreURL", restoreURL );
                // Requiring an index above zero means a URL that starts with '?' is kept whole;
                // "/page1.do?a=1" restores "a=1" and keeps "/page1.do".
                if ( restoreURL.indexOf( '?' ) > 0 ) {
                    restoreQueryStringContext( StringUtils.substringAfter( restoreURL, "?" ), mapping, form, request );
                    restoreURL = StringUtils.substringBefore( restoreURL, "?" );
                }

                // With URL fragments on, the helper rewrites the path. Otherwise the path must
                // start with '/', contain no "..", ';' or '#', and end with the servlet's URL
                // extension.
                if ( getRTXManager().getModelService().useURLFragments() ) {
                    restoreURL = URLFragmentsHelper.processRequest( restoreURL, request, servlet
                            .getServletContext() );
                } else if ( !restoreURL.startsWith( "/" ) || restoreURL.indexOf( ".." ) >= 0 || StringUtils.indexOfAny( restoreURL, ";#" ) >= 0
                            || !restoreURL.endsWith( getURLExtension( servlet.getServletContext() ) ) ) {
                    // only an action path of this application, as "/page1.do", is restored
                    throw new ServletException( "Invalid restoreURL request parameter" );
                }
                
                return new ActionForward( restoreURL );
            }
        }
        // Fallback when no restoreURL applies: the page service is stored in the page context and
        // the forward path is built from its id.
        RTXPageService pageService = getRTXManager().getPageService( getId( mapping ) );
        getPageContext( request ).put("com.cyderex.rtx.PAGE_SERVICE", pageService );
        return new ActionForward( '/' + getPath( pageService.getId() ) + getURLExtension( getServlet().getServletContext() ) );
    }

    protected void restoreHiddenContext( ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest request,
                                         String linkId ) throws Exception {

        logDebug( "Restoring hidden context", mapping );

        String queryString = null;
        try {
            // Any failure reading the property, such as a missing field, is logged and ends the
            // restore without throwing.
            queryString = (String) PropertyUtils.getProperty( form, linkId );
        } catch ( Throwable e ) {
            logError( "Error occurred accessing the form bean property '" + linkId + "'."
                      + " Please ensure that the form bean declared in 'struts-config.xml' includes a field named '"
                      + linkId + "'", null, mapping );
            return;
        }

        // A null or empty value likewise only logs, so nothing is copied from the hidden field.
        if ( StringUtils.isEmpty( queryString ) ) {
            logError( "The form bean property '" + linkId + "' is null."
                      + " Please ensure that the JSP page includes a hidden field named '" + linkId + "'", null,
                      mapping );
            return;
        }
        restoreQueryStringContext( queryString, mapping, form, request );
    }

    private void restoreQueryStringContext( String queryString,
                                            ActionMapping mapping,
                                            ActionForm form,
                                            HttpServletRequest request ) throws Exception {
        HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
        Map parameters = httpRequestHelper.extractQueryParameters( queryString, request );
        // "link" and "ajax" are dropped so they never become request attributes from the restored
        // query.
        parameters.remove( "link" );
        parameters.remove( "ajax" );

        // Only the key set is used, to skip parameters that share a name with a form property.
        Map formProperties = PropertyUtils.describe( form );

        Iterator i = parameters.entrySet().iterator();
        while ( i.hasNext() ) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            if ( !formProperties.containsKey( name ) ) {
                Object value = entry.getValue();
                request.setAttribute( name, value );
                // The check avoids building the message when debug is off; computeLogMessage is
                // given 300 to limit the logged value.
                if ( LOG.isDebugEnabled() ) {
                    logDebug( name + "=" + computeLogMessage( value, 300 ), mapping );
                }
            }
        }
    }
    
    /**
     * Appends the mapping id in brackets to the shared qualifier so log lines show which action
     * wrote them.
     */
    protected String getLogQualifier( ActionMapping mapping ) {
        return LogHelper.getQualifier() + "[" + getId( mapping ) + "]";
    }    
}
