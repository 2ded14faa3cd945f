/*
 * Runs one configured operation for a REST request and picks the next forward from its result. For
 * the first operation of a chain, doExecute checks transport security and authorization. It then
 * builds or reuses the request-scoped operation context and runs the operation between
 * TransactionHelper's before and after hooks, with computeNewContext in between. The result bean's
 * resultCode names the forward, and 'error' goes to the module's 'restFault' forward. execute
 * calls invalidateSession whenever no forward comes back, whether from a null lookup or from an
 * exception.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.struts.AuthorizationHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.exceptions.WRSecurityException;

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

public class RESTSolicitAction extends AbstractWRAction {

    public ActionForward execute( ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response ) throws Exception {
        // Stays null if doExecute throws, so the finally also runs on failure; a resultCode with
        // no matching forward gives null too and ends in the same call.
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

        logDebug( "================== Entering REST Solicit Action - ID: " + id + " ==================",
                  mapping );

        request.setAttribute( "com.cyderex.struts.REST_MODE", Boolean.TRUE );

        RTXManager rtx = getRTXManager();

        Object resultBean = null;
        RTXOperationUnitService operationUnitService = rtx.getOperationUnitService( id );
        RTXOperationContextService operationHelperService = rtx.getOperationContextService( id );
 
        Map sessionContext = getSessionContext( request );
        // Only an attribute equal to Boolean.TRUE marks a chained call; when it is absent or FALSE
        // the operation counts as the first, and only the first one gets the HTTPS and
        // authorization checks below.
        boolean firstOperationOfChain = !Boolean.TRUE.equals( request.getAttribute( "com.cyderex.struts.IN_OPERATION_CHAIN_KEY" ) );
        // A secure operation reached over plain HTTP fails here, before any context is built or
        // transaction begun.
        if ( firstOperationOfChain && operationHelperService.isSecure() && !request.isSecure() ) {
            throw new WRSecurityException( "Unable to access the secure operation '" + id + "' with an unsecure HTTP request" );
        }
        if ( firstOperationOfChain && operationHelperService.isProtected() ) {
             AuthorizationHelper.checkAuthorization(request);
        }
        // The same parameter names drive both parameter extraction and computeLastURL.
        Set paramNames = operationHelperService.getContainerParameterNames();
        HttpRequestHelper httpRequestHelper = getHttpRequestHelper();

        // set "FORWARD" flag
        request.setAttribute( "com.cyderex.struts.FORWARD", Boolean.TRUE );

        // Chained operations share one context map kept on the request, so only the first call
        // builds it and extracts parameters; later calls add to the same map.
        Map operationContext = (Map) request.getAttribute( "com.cyderex.struts.OPERATION_CONTEXT" );
        if ( operationContext == null ) {
            logDebug( "Preparing operation context", mapping );

            // fill operation context
            operationContext = ContextFactory.createNewLocalContext();
            operationContext.put( "com.cyderex.rtx.IN_OPERATION",
                                  Boolean.TRUE );
            operationContext.put( "HTTP_SERVLET_REQUEST",
                                  request );
            operationContext.put( "HTTP_SERVLET_RESPONSE",
                                  response );
            operationContext.put( "http-servlet-request",
                                  request );
            operationContext.put( "http-servlet-response",
                                  response );
            operationContext.put( "USER_PREFERRED_LOCALES",
                                  EnumerationUtils.toList( request.getLocales() ) );
            // Added after the fixed entries, so a request parameter whose name equals one of those
            // keys overwrites it in the context.
            operationContext.putAll( httpRequestHelper.extractParameters( paramNames,
                                                                          request,
                                                                          mapping ) );

            request.setAttribute( "com.cyderex.struts.OPERATION_CONTEXT",
                                  operationContext );
        }

        // Remote address and lastURL are recorded only once per chain, using the context as it
        // stands after parameter extraction.
        if ( firstOperationOfChain ) {
             storeRemoteAddress(operationContext, request);
             // compute the last URL
             String lastURL = computeLastURL( operationContext,
                                              paramNames,
                                              mapping, 
                                              form,
                                              request );
                     
             // store the last URL
             request.setAttribute( "lastURL",
                                   lastURL );
             logDebug( "lastURL: " + lastURL,
                       mapping );
        }

        // start transaction
        TransactionHelper txHelper = new TransactionHelper( operationContext, sessionContext, rtx );
        ActionForward forward = null;
        try {
            // Any failure from this point, including the RTXExceptions below, is caught so that
            // handleTransactionOnException runs before the exception goes on.
            txHelper.handleTransactionBeforeExecution( null, operationUnitService );

            // These two entries are written on every call, even into a context reused from an
            // earlier link of the chain, so they always reflect the current request.
            operationContext.put( "com.cyderex.rtx.WR_SERVICE_MODE", "REST" );
            Map requestParameters = request.getParameterMap();
            operationContext.put( "com.cyderex.rtx.WR_REQUEST_PARAMETERS", requestParameters );

            logDebug( "Executing the operation service for the operation '" + id + "'",
                      mapping );
            // execute service
            resultBean = operationUnitService.execute( operationContext, sessionContext );

            logDebug( "Computing the new context:",
                      mapping );
            // compute new context
            operationHelperService.computeNewContext( resultBean, operationContext, sessionContext );
            // Debug logging passes each entry's value through computeLogMessage with a limit of
            // 300.
            if ( LOG.isDebugEnabled() ) {
                Iterator i = operationContext.entrySet().iterator();
                while( i.hasNext() ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    logDebug( entry.getKey() + "=" + computeLogMessage( entry.getValue(), 300 ), mapping );
                }
            }
            // retrieve the result code
            if (resultBean == null ) {
                // A null bean cannot give a resultCode, so it is reported and thrown as an
                // RTXException naming the operation id and the service class.
                RTXException e = new RTXException( "[" + id + "]" + operationUnitService.getClass() + ".execute() returned a null bean" );
                logError( "Unable to forward to the next action", e,  mapping );
                throw e;
            }
            // Read by reflection: a bean with no resultCode getter makes PropertyUtils throw, and
            // a non-String value fails the cast; both pass through the catch block below.
            String resultCode = (String) PropertyUtils.getProperty( resultBean, "resultCode" );
            logDebug( "resultCode=" + resultCode, mapping );

            if ( resultCode == null ) {
                RTXException e = new RTXException("[" + id + "]" + operationUnitService.getClass()  + ".execute() returned a bean with resultCode=null");
                logError( "Unable to forward to the next action", e, mapping );
                throw e;
            }
           
            // Runs only once a non-null resultCode exists, after computeNewContext has updated the
            // context.
            txHelper.handleTransactionAfterExecution( resultCode, operationHelperService );
            
            // forward
            if ( "error".equals( resultCode ) ) {
                // 'error' uses the module-level 'restFault' forward rather than the mapping's own;
                // any other code, for example 'success', is looked up by that name on the mapping.
                forward = (ActionForward) mapping.getModuleConfig().findForwardConfig( "restFault" );
            } else {
                forward = mapping.findForward( resultCode );
            }
            if ( LOG.isDebugEnabled() ) {
                if ( forward != null ) {
                    logDebug( "Forwarding to path " + forward.getPath(), mapping );
                } else {
                    logDebug( "Forwarding to null path", mapping );
                }
                logDebug( "================== Leaving REST Solicit Action ==================", mapping );
            }

            // return the forward
            return forward;            
        } catch (Exception exc) {
            // The original exception is rethrown unchanged after the transaction is handled;
            // execute then sees a null forward.
            txHelper.handleTransactionOnException( exc );
            throw exc;
        }

    }
}
