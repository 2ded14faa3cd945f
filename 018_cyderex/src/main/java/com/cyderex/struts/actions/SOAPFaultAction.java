/*
 * Turns a failed SOAP request into a SOAP Fault reply. doExecute takes the pending exception from
 * the standard request attributes and builds an envelope whose Fault carries a fixed fault string
 * plus either the exception or the same text as detail. It writes that envelope to the response
 * and returns null because the reply is complete. invalidateSession is called at the end of
 * doExecute and again by execute's finally, since the forward is always null.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.ws.SOAPUtils;
import com.cyderex.rtx.xml.XMLUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class SOAPFaultAction extends AbstractWRAction {
    public ActionForward execute( ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response ) throws Exception {
        ActionForward forward = null;
        try {
            forward = doExecute( mapping,
                                 form,
                                 request,
                                 response );
        } finally {
            if ( forward == null ) {
                invalidateSession( request );
            }
        } // return the forward
        return forward;
    } private ActionForward doExecute( ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response ) throws Exception {
        logDebug( "================== Entering SOAP Fault Action ==================",
                  mapping );
        // Checked in order: the Struts action exception, then the servlet error exception, then
        // the JSP exception.
        Throwable exc = (Throwable) request.getAttribute( "org.apache.struts.action.EXCEPTION" );
        if ( exc == null ) {
            exc = (Throwable) request.getAttribute( "javax.servlet.error.exception" );
        }
        if ( exc == null ) {
            exc = (Throwable) request.getAttribute( "javax.servlet.jsp.jspException" );
        }
        DocumentFactory docFactory = DocumentFactory.getInstance(); 
        Document doc = docFactory.createDocument();
        Element soapEnv = SOAPUtils.addSOAPEnvelope( doc );
        Element soapBody = SOAPUtils.addSOAPBody( soapEnv );
        Element soapFault = SOAPUtils.addSOAPFault( soapBody, "Unable to execute the operation" );
        // When no exception is stored, the fault string is repeated as the detail so the Fault is
        // never without one.
        if ( exc != null ) {
            SOAPUtils.addSOAPFaultDetail( soapFault, exc );
        } else {
            SOAPUtils.addSOAPFaultDetail( soapFault, "Unable to execute the operation" );            
        }
        // Set before getWriter so the UTF-8 charset applies to the writer.
        response.setContentType( "text/xml;charset=UTF-8" );
        XMLUtils.serialize( doc, response.getWriter() );
        invalidateSession( request );
        logDebug( "================== Leaving SOAP Fault Action ==================",
                  mapping );
        // return the forward
        return null;
    }
}
