/*
 * Turns a failed REST request into an XML error reply. execute delegates to doExecute, which finds
 * the pending exception among the standard request attributes and writes an Error document with a
 * fixed Message and a Details element to the response. doExecute then returns null because the
 * body is already complete. Since doExecute always returns null, execute's finally always calls
 * invalidateSession, even when writing the reply throws.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.exceptions.WRSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class RESTFaultAction extends AbstractWRAction {

    public ActionForward execute( ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response ) throws Exception {
        ActionForward forward = null;
        try {
            forward = doExecute( mapping, form, request, response );
        } finally {
            if ( forward == null ) {
                invalidateSession( request );
            }
        }
        // return the forward
        return forward;
    }

    private ActionForward doExecute( ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response ) throws Exception {

        logDebug( "================== Entering REST Fault Action ==================", mapping );

        // Looks the exception up in a fixed order: the Struts action exception first, then the
        // servlet error exception, then the JSP exception; if none is set, exc stays null and
        // Details is left empty.
        Throwable exc = (Throwable) request.getAttribute( "org.apache.struts.action.EXCEPTION" );
        if ( exc == null ) {
            exc = (Throwable) request.getAttribute( "javax.servlet.error.exception" );
        }
        if ( exc == null ) {
            exc = (Throwable) request.getAttribute( "javax.servlet.jsp.jspException" );
        }

        Document doc = DocumentFactory.getInstance().createDocument();
        Element error = doc.addElement( "Error" );
        error.addElement( "Message" ).setText( "Unable to execute the REST operation" );
        // Only a WRSecurityException's message reaches the client, for example the 'Unable to
        // access the secure operation ...' text that RESTSolicitAction throws; any other exception
        // is logged and gives an empty Details element.
        if ( exc instanceof WRSecurityException ) {
            error.addElement( "Details" ).setText( exc.getMessage() );
        } else {
            if ( exc != null ) {
                logError( "Unable to execute the REST operation", exc, mapping );
            }
            error.addElement( "Details" ).setText( "" );
        }

        // The content type and charset are set before getWriter, as the servlet API requires for
        // the UTF-8 encoding to apply to the writer.
        response.setContentType( "text/xml;charset=UTF-8" );
        XMLUtils.serialize( doc, response.getWriter() );

        logDebug( "================== Leaving REST Fault Action ==================", mapping );

        // return the forward
        return null;
    }

}
