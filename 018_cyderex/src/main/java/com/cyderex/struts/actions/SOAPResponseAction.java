/*
 * Runs the operation service that the mapping's id selects and turns its result into the HTTP
 * response and the next Struts forward. `doExecute` reuses the request's operation context or
 * builds one from request parameters. On the first operation of a chain it initialises the session
 * context and checks access rights, then runs the service between the `TransactionHelper`
 * before/after hooks. A `success` result writes `outputSoapEnvelope`, wrapped in a SOAP envelope
 * unless in REST mode, either as plain XML or as a `multipart/related` message carrying the output
 * attachments. `error` forwards to the module's `soapFault` forward, any other code to the mapping
 * forward of the same name. Exceptions go through the transaction helper and are rethrown, and
 * `execute` invalidates the session whenever no forward results.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.ws.SOAPUtils;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.MultipartHelper;
import com.cyderex.struts.security.SecurityHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class SOAPResponseAction extends AbstractWRAction {
    
    /**
     * Pairs an output BLOB with the content ID that is written for it in the multipart response.
     */
    private static final class BlobWithCid {
        private final RTXBLOBData blob;

        private final String cid;

        public BlobWithCid(RTXBLOBData blob, String cid) {
            this.blob = blob;
            this.cid = cid;
        }
    }
	    
    /**
     * Compute the result for the corresponding HTTP request. Execute the
     * operation service and, if the result is a success, write the SOAP
     * envelope (and any attachments) to the response.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The ActionForm bean for this request (if any)
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are creating
     * 
     * @return The forward to the right unit selected by the return code
     * 
     * @throws Exception
     *             if the application business logic throws an exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ActionForward forward = null;
        try {
            forward = doExecute(mapping, form, request, response);
        } finally {
            // Reached with null when `doExecute` threw or no forward matched the result code, and
            // in both cases the session is invalidated.
            if (forward == null) {
                invalidateSession(request);
            }
        }
        return forward;
    }

    private ActionForward doExecute(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String operationId = getId(mapping);
        logDebug("================== Entering SOAP Response Action - ID: "
                + operationId + " ==================", mapping);
        
        RTXManager rtx = getRTXManager();
        Object resultBean = null;
        RTXOperationUnitService operationUnitService = rtx
                .getOperationUnitService(operationId);
        RTXOperationContextService operationHelperService = rtx.getOperationContextService(operationId);
        Set paramNames = operationHelperService.getContainerParameterNames();

        HttpRequestHelper httpRequestHelper = getHttpRequestHelper();
        // Missing or non-TRUE chain attribute means this is the first operation of the chain.
        boolean firstOperationOfChain = !Boolean.TRUE.equals(request
                .getAttribute("com.cyderex.struts.IN_OPERATION_CHAIN_KEY"));
        boolean sendingWithAttachments = false;
        // Default content type for a plain XML reply. It is replaced with a multipart type when
        // attachments are sent.
        response.setContentType("text/xml;charset=UTF-8");

        request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
        Map operationContext = (Map) request.getAttribute(
                "com.cyderex.struts.OPERATION_CONTEXT");

        // A context is built here only when no earlier action stored one. In that case the
        // service's container parameters are extracted from the request, after a CRC check of the
        // query string when URL protection is on.
        if (operationContext == null) {
            // Create the operation context if none exists yet
            logDebug("Preparing operation context", mapping);
            operationContext = ContextFactory.createNewLocalContext();

            operationContext.put("com.cyderex.rtx.IN_OPERATION",
                    Boolean.TRUE);
            operationContext.put("HTTP_SERVLET_REQUEST",
                    request);
            operationContext.put("HTTP_SERVLET_RESPONSE",
                    response);
            operationContext.put("http-servlet-request",
                    request);
            operationContext.put("http-servlet-response",
                    response);
            operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));
            if (SecurityHelper.protectURLs(getServlet()
                    .getServletContext())) {
            	httpRequestHelper.checkCRC(request.getQueryString(), request);
            }

            operationContext.putAll(httpRequestHelper
                    .extractParameters(paramNames, request, mapping));

            request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT",
                    operationContext);
        }

		Map sessionContext = getSessionContext(request);
        
        TransactionHelper txHelper = new TransactionHelper(operationContext,
                sessionContext, rtx);

        ActionForward forward = null;
        try {
        	
        	// `lastURL` is computed and published before any access check or execution, so it is
        	// set even if those later fail.
        	String lastURL = computeLastURL(operationContext, paramNames, mapping, form, request);
			request.setAttribute("lastURL", lastURL);
        	
            // Session cookies and access rights are handled only once per chain. Later chained
            // operations skip both.
            if (firstOperationOfChain) {
                CookiesHelper.initSessionContext(request, response);

                // Check the access rights
                operationHelperService.checkAccessRights(operationContext, sessionContext);
            }

            // Order matters: the before-execution transaction hook, then the service call, then
            // `computeNewContext` with the result bean.
            txHelper.handleTransactionBeforeExecution(null,
                    operationUnitService);

            logDebug("Executing the operation service for the operation '" +
                    operationId + "'", mapping);
            resultBean = operationUnitService.execute(operationContext,
                    sessionContext);
            logDebug("Computing the new context:", mapping);
            operationHelperService.computeNewContext(resultBean, operationContext,
                    sessionContext);
            if (LOG.isDebugEnabled()) {
                for (Iterator i = operationContext.entrySet().iterator(); i
                        .hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    logDebug(entry.getKey() + "=" + 
                            computeLogMessage(entry.getValue(), 300), mapping);
                }
            }

            // A null bean or a null `resultCode` is logged and thrown, which leads to the
            // exception handler below and then to session invalidation in `execute`.
            if (resultBean == null) {
                RTXException e = new RTXException(
                        "[" + operationId + "]"
                                + operationUnitService.getClass()
                                + ".execute() returned a null bean");
                logError("Unable to forward to the next action", e, mapping);
                throw e;
            } 

            // `resultCode` is read reflectively as a bean property and cast, so the result bean
            // must expose it as a String.
            String resultCode = (String) PropertyUtils.getProperty(resultBean,
                    "resultCode");
            logDebug("resultCode=" + resultCode, mapping);

            if (resultCode == null) {
                RTXException e = new RTXException(
                        "["+operationId+"]"+operationUnitService.getClass() + ".execute() returned a bean with resultCode=null");
                logError("Unable to forward to the next action", e, mapping);
                throw e;
            } 
            
            // Only a success result writes a response body here. Other codes leave the response
            // untouched before forwarding.
            if ("success".equals(resultCode)) {
                Document doc = (Document) operationContext.get("outputSoapEnvelope");
                if (doc == null) {
                    throw new ServletException(
                            "Could not find the SOAP envelope in the operation context, "
                            + "with key com.cyderex.rtx.RTXConstants.OUTPUT_SOAP_ENV_KEY");
                }
                
                // Unless in REST mode, make sure the output is a SOAP envelope
                if (!"REST".equals(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"))) {
                    Element root = doc.getRootElement();
                    // A document whose root is missing, is not named `Envelope` or is in another
                    // namespace is rebuilt inside a fresh SOAP Envelope/Body. Under rpcLiteral the
                    // whole root is copied into the Body. Under documentLiteral only its child
                    // elements are copied, so `<result><a/><b/></result>` becomes a Body holding
                    // `<a/><b/>`. Any other style leaves the Body empty.
                    if (root == null || !root.getName().equals("Envelope") || 
                        !"http://schemas.xmlsoap.org/soap/envelope/".equals(root.getNamespaceURI())) {
                        // The output is not a SOAP envelope
                        DocumentFactory docFactory = DocumentFactory.getInstance();
                        doc = docFactory.createDocument();
                        Element soapEnv = SOAPUtils.addSOAPEnvelope(doc);
                        Element soapBody = SOAPUtils.addSOAPBody(soapEnv);
                        
                        if (root != null) {
                            String bindingStyle = BeanHelper.asString(
                                        operationContext.get("com.cyderex.rtx.SOAP_BINDING_STYLE"));
                            if ("rpcLiteral".equals(bindingStyle)) {
                                soapBody.add(root.createCopy());
                            } else if ("documentLiteral".equals(bindingStyle)) {
                                for (Iterator i = root.elementIterator(); i.hasNext();) {
                                    soapBody.add(((Element) i.next()).createCopy());
                                }
                            }
                        }
                    }
                    
                    // Look for BLOBs
                    BlobWithCid[] blobs = getBlobs(operationContext);
                    if (blobs.length > 0) {
                        sendingWithAttachments = true;
                        
                        // Two boundaries nest the message: the main one separates the envelope
                        // part from a single attachments part, and the second separates each
                        // attachment inside that part.
                        String mainBoundary = MultipartHelper.createUniqueBoundary();
                        String attachBoundary = MultipartHelper.createUniqueBoundary();
                        // "<START>" is the start parameter of the main content type and must match
                        // the envelope part's Content-ID written below.
                        response.setContentType(MultipartHelper.getMainContentType(mainBoundary, "<START>"));
                        
                        OutputStream out = response.getOutputStream();
                        // Write SOAP Envelope
                        MultipartHelper.writeln(out);
                        MultipartHelper.writeln("--" + mainBoundary, out);
                        MultipartHelper.writeln("Content-Type: text/xml; charset=UTF-8", out);
                        MultipartHelper.writeln("Content-Transfer-Encoding: 8bit", out);
                        MultipartHelper.writeln("Content-ID: <START>", out);
                        MultipartHelper.writeln(out);
                        // The envelope is serialized into a string first, then written into the
                        // byte stream as the body of the first part.
                        StringWriter sw = new StringWriter();
                        XMLUtils.serialize(doc, sw);
                        MultipartHelper.writeln(sw.toString(), out);
                        
                        // Write the header of the attachments part
                        String firstBlobName = blobs[0].blob.getName();
                        MultipartHelper.writeln("--" + mainBoundary, out);
                        MultipartHelper.writeln("Content-Type: " + MultipartHelper.getAttachmentContentType(attachBoundary, firstBlobName), out);
                        MultipartHelper.writeln("Content-Transfer-Encoding: binary", out);
                        MultipartHelper.writeln("Content-ID: " + blobs[0].cid, out);
                        MultipartHelper.writeln("Content-Disposition: " + MultipartHelper.getContentDisposition(blobs[0].blob), out);
                        MultipartHelper.writeln(out);
                        
                        // Write each attachment
                        for (int i = 0; i < blobs.length; i++) {
                            RTXBLOBData blob = blobs[i].blob;
                            MultipartHelper.writeln("--" + attachBoundary, out);
                            MultipartHelper.writeln("Content-ID: " + blobs[i].cid, out);
                            MultipartHelper.writeln("Content-Disposition: " + MultipartHelper.getContentDisposition(blob), out);
                            MultipartHelper.writeln(out);
                            InputStream in = null;
                            try {
                                in = blob.openFileInputStream();
                                IOUtils.copy(in, out);
                            } finally {
                                IOUtils.closeQuietly(in);
                            }
                            MultipartHelper.writeln(out);
                        }
                        // Closes the inner attachment multipart first, then the outer one.
                        MultipartHelper.writeln("--" + attachBoundary + "--", out);
                        MultipartHelper.writeln(out);
                        MultipartHelper.writeln("--" + mainBoundary + "--", out);
                    }
                }
                // Without attachments, and always in REST mode, the document is serialized through
                // the character writer under the default `text/xml;charset=UTF-8` type.
                if (!sendingWithAttachments) {
                    XMLUtils.serialize(doc, response.getWriter());
                }
            }

            // Runs after the response body has been written, with the result code deciding how the
            // transaction is finished.
            txHelper.handleTransactionAfterExecution(resultCode,
                    operationHelperService);

            // `error` is looked up among the module-level forwards as `soapFault`. Any other code
            // must have a forward of the same name on this mapping, or null is returned.
            if ("error".equals(resultCode)) {
                // Forward to the 'soapFault' forward
                forward = (ActionForward) mapping.getModuleConfig().findForwardConfig("soapFault");
            } else {
                forward = mapping.findForward(resultCode);
            }  
            if (LOG.isDebugEnabled()) {
                if (forward != null) {
                    logDebug(
                            "Forwarding to path " + forward.getPath(), 
                            mapping);
                } else {
                    logDebug(
                            "Forwarding to null path", 
                            mapping);
                }
            }

            logDebug("================== Leaving SOAP Response Action "
                            + "==================", mapping);
            
            return forward;
        } catch (Exception exc) {
            // Any exception, including the null-bean and null-resultCode ones above, goes through
            // the transaction helper's exception handling before being rethrown.
            txHelper.handleTransactionOnException(exc);
            throw exc;
        }
    }
    
    /**
     * Walks the output BLOB array by index and skips entries that are not `RTXBLOBData`. The
     * content ID at the same index is used when present and not blank, and otherwise one is
     * generated from the BLOB. For example, blobs [b0, "x", b2] with cids ["<c0>"] give b0 with
     * "<c0>", skip "x", and give b2 a generated ID because index 2 is past the cid array.
     */
    private BlobWithCid[] getBlobs(Map operationContext) {
        List blobs = new ArrayList();
        Object[] blobsArray = BeanHelper.asObjectArray(operationContext.get("outputSoapAttachmentBlobs"));
        String[] cidsArray = BeanHelper.asStringArray(operationContext.get("outputSoapAttachmentCids"));
        for (int i = 0; i < blobsArray.length; i++) {
        	if (blobsArray[i] instanceof RTXBLOBData) {
	            String cid = null;
	            if (i < cidsArray.length) {
	                cid = cidsArray[i];
	            }
	            if (StringUtils.isBlank(cid)) {
	                cid = MultipartHelper.getContentId((RTXBLOBData) blobsArray[i]);
	            }
	            blobs.add(new BlobWithCid((RTXBLOBData) blobsArray[i], cid));
        	}
        }
        return (BlobWithCid[]) blobs.toArray(new BlobWithCid[0]);        
    }
}
