/*
 * Runs one configured operation for a SOAP request and, when it succeeds, writes a SOAP document
 * taken from the operation context. doExecute builds or reuses the request-scoped operation
 * context, computes lastURL and checks access rights on the first operation of a chain. It then
 * runs the operation between TransactionHelper's before and after hooks. On resultCode 'success'
 * it serializes the 'outputSoapEnvelope' document, wrapping it in a Fault when it is not a SOAP
 * envelope; 'error' selects the module's 'soapFault' forward. A null forward makes execute call
 * invalidateSession.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.ws.SOAPUtils;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.security.SecurityHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class SOAPErrorResponseAction extends AbstractWRAction {
    public ActionForward execute( ActionMapping actionMapping,
                                  ActionForm actionForm,
                                  HttpServletRequest request,
                                  HttpServletResponse response ) throws Exception {
        // Null when doExecute throws or when the mapping has no forward named by the resultCode;
        // in both cases the finally calls invalidateSession.
        ActionForward forward = null;
        try {
            forward = doExecute( actionMapping, actionForm, request, response );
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
        // retrieve the id of the operation associated with this action
        String id = getId( mapping );
        logDebug( "================== Entering SOAP Error Response Action - ID: " + id
                  + " ==================", mapping );
        RTXManager rtx = getRTXManager();
        Object resultBean = null;
        RTXOperationUnitService operationService = rtx.getOperationUnitService( id );
        RTXOperationContextService operationHelper = rtx.getOperationContextService( id );
        Set paramNames = operationHelper.getContainerParameterNames();
        HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
        // Only an attribute equal to Boolean.TRUE marks a chained call; otherwise this is the
        // first operation and gets the access-rights check.
        boolean firstOperationOfChain = !Boolean.TRUE.equals( request
                .getAttribute( "com.cyderex.struts.IN_OPERATION_CHAIN_KEY" ) );
        // Set the SOAP content type
        response.setContentType( "text/xml;charset=UTF-8" );
        // FORWARD management
        request.setAttribute( "com.cyderex.struts.FORWARD", Boolean.TRUE );
        // Chained operations share the context stored on the request, so the CRC check and
        // parameter extraction below run only for the call that creates it.
        Map operationContext = (Map) request.getAttribute( "com.cyderex.struts.OPERATION_CONTEXT" );
        if ( operationContext == null ) {
            logDebug( "Preparing operation context", mapping );
            // fill operation context
            operationContext = ContextFactory.createNewLocalContext();
            operationContext.put( "com.cyderex.rtx.IN_OPERATION", Boolean.TRUE );
            operationContext.put( "HTTP_SERVLET_REQUEST", request );
            operationContext.put( "HTTP_SERVLET_RESPONSE", response );
            operationContext.put( "http-servlet-request", request );
            operationContext.put( "http-servlet-response", response );
            operationContext.put( "USER_PREFERRED_LOCALES", EnumerationUtils.toList( request
                    .getLocales() ) );
            // When URL protection is on, the query string's CRC is checked before any parameter is
            // copied into the context.
            if ( SecurityHelper.protectURLs( getServlet().getServletContext() ) ) {
                httpRequestHelper.checkCRC( request.getQueryString(), request );
            }
            // Copied after the fixed entries, so a parameter named like one of those keys
            // overwrites it.
            operationContext.putAll( httpRequestHelper.extractParameters( paramNames, request,
                                                                          mapping ) );
            request.setAttribute( "com.cyderex.struts.OPERATION_CONTEXT", operationContext );
        }
        Map sessionContext = getSessionContext( request );
        TransactionHelper txHelper = new TransactionHelper( operationContext, sessionContext, rtx );
        ActionForward forward = null;
        try {
            // compute the last URL
            String lastURL = computeLastURL( operationContext, paramNames, mapping, form, request );
            request.setAttribute( "lastURL", lastURL );
            logDebug( "lastURL: " + lastURL, mapping );
            // The session context is initialized from cookies and access rights are checked only
            // for the first operation of a chain, before the transaction begins.
            if ( firstOperationOfChain ) {
                // check accessRights
                CookiesHelper.initSessionContext( request, response );
                operationHelper.checkAccessRights( operationContext, sessionContext );
            }
            // Runs before the operation; handleTransactionAfterExecution runs only once a non-null
            // resultCode exists, and any exception goes to the catch block instead.
            txHelper.handleTransactionBeforeExecution( null, operationService );
            logDebug( "Executing the operation service for the operation '" + id + "'", mapping );
            // execute service
            resultBean = operationService.execute( operationContext, sessionContext );
            logDebug( "Computing the new context:", mapping );
            // compute new context
            operationHelper.computeNewContext( resultBean, operationContext, sessionContext );
            if ( LOG.isDebugEnabled() ) {
                Iterator i = operationContext.entrySet().iterator();
                while ( i.hasNext() ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    logDebug( entry.getKey() + "="
                              + computeLogMessage( entry.getValue(), 300 ), mapping );
                }
            }
            // retrieve the result code
            if ( resultBean == null ) {
                // A null bean gives no resultCode, so it is reported as an RTXException naming the
                // operation id and the service class.
                RTXException e = new RTXException( "[" + id + "]"
                                                   + operationService.getClass()
                                                   + ".execute() returned a null bean" );
                logError( "Unable to forward to the next action", e, mapping );
                throw e;
            }
            // Read by reflection; a missing getter makes PropertyUtils throw and a non-String
            // value fails the cast.
            String resultCode = (String) PropertyUtils.getProperty( resultBean, "resultCode" );
            logDebug( "resultCode=" + resultCode, mapping );
            if ( resultCode == null ) {
                RTXException e = new RTXException( "[" + id + "]" + operationService.getClass()
                                                   + ".execute() returned a bean with resultCode=null" );
                logError( "Unable to forward to the next action", e, mapping );
                throw e;
            }
            // Only 'success' writes a body here; other result codes leave the response to the
            // forward chosen below.
            if ( "success".equals( resultCode ) ) {
                // success
                Document doc = (Document) operationContext.get( "outputSoapEnvelope" );
                if ( doc != null ) {
                    Element root = doc.getRootElement();
                    // Accepts the document only if its root is an Envelope in the SOAP 1.1
                    // envelope namespace. For example, a root Order element is wrapped as the
                    // detail of a new Fault with no fault string, and a null root is passed on as
                    // a null detail.
                    if ( root == null || !root.getName().equals("Envelope")
                         || !"http://schemas.xmlsoap.org/soap/envelope/".equals(root.getNamespaceURI())  ) {
                        doc = DocumentFactory.getInstance().createDocument();
                        Element soapEnv = SOAPUtils.addSOAPEnvelope( doc );
                        Element soapBody = SOAPUtils.addSOAPBody( soapEnv );
                        Element soapFault = SOAPUtils.addSOAPFault( soapBody, null );
                        SOAPUtils.addSOAPFaultDetail( soapFault, root );
                    }
                } else {
                    // With no envelope in the context, the response is still a Fault with a fixed
                    // fault string.
                    doc = DocumentFactory.getInstance().createDocument();
                    Element soapEnv = SOAPUtils.addSOAPEnvelope( doc );
                    Element soapBody = SOAPUtils.addSOAPBody( soapEnv );
                    SOAPUtils.addSOAPFault( soapBody, "Unable to execute the operation" );
                }
                // The body is written before handleTransactionAfterExecution, so it is already in
                // the response when the after hook runs.
                XMLUtils.serialize( doc, response.getWriter() );
            }
            txHelper.handleTransactionAfterExecution( resultCode, operationHelper );
            // forward
            if ( "error".equals( resultCode ) ) {
                // 'error' uses the module-level 'soapFault' forward; any other code is looked up
                // by name on the mapping.
                forward = (ActionForward) mapping.getModuleConfig().findForwardConfig( "soapFault" );
            } else {
                forward = mapping.findForward( resultCode );
            }
            if ( LOG.isDebugEnabled() ) {
                if ( forward != null ) {
                    logDebug( "Forwarding to path " + forward.getPath(), mapping );
                } else {
                    logDebug( "Forwarding to null path", mapping );
                }
                logDebug( "================== Leaving SOAP Error Response Action ==================",
                          mapping );
            }
            // return the forward
            return forward;
        } catch ( Exception exc ) {
            // The exception is rethrown unchanged once the transaction side is handled.
            txHelper.handleTransactionOnException( exc );
            throw exc;
        }
    }
}
