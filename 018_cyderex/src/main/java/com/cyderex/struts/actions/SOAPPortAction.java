/*
 * Turns an incoming SOAP request into a Struts forward and fills the operation context that the
 * chosen operation service later reads. `execute` wraps `doExecute` so that the session is
 * invalidated whenever no forward comes back. `doExecute` rejects insecure access to a secure
 * port, then reuses or creates the request's operation context. For `multipart/related` POSTs it
 * runs `MultipartHandler`, which pulls out the SOAP XML, spools attachments to temp files and caps
 * the total attachment size at the configured Struts maximum file size. It then parses and checks
 * the envelope, picks the forward from the body by binding style, and stores the envelope and the
 * parallel attachment/content-ID arrays in the context.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ExternalBLOBData;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.struts.MultipartHelper;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.upload.CommonsMultipartRequestHandler;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jvnet.mimepull.MIMEConfig;
import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public class SOAPPortAction extends AbstractWRAction {
	
	/**
	 * Holds the result of one multipart parse: the SOAP XML text plus two parallel lists, where
	 * entry i of `attachmentCids` is the content ID of entry i of `attachmentBlobs`, because both
	 * are appended in the same step.
	 */
	private static final class MultipartHandler {
		private String xmlContent;
		
		private List attachmentCids = new ArrayList();
		
		private List attachmentBlobs = new ArrayList();
		
		private MIMEConfig mimeCfg;
		
		private RTXManager mgr;
		
		private Map operationContext;
		
		/**
		 * Byte limit on the summed size of all attachment parts. The SOAP XML part is not counted
		 * toward it.
		 */
		private long maxSize;
		
		/**
		 * Running total of attachment bytes across every part, nested ones included, added to
		 * chunk by chunk in `copyAttachment`.
		 */
		private long size = 0;
		
		public MultipartHandler(long maxSize, RTXManager mgr,
				Map operationContext) {
			this.maxSize = maxSize;
			this.mimeCfg = new MIMEConfig();
			// Parts that mimepull buffers on disk go to the JVM's default temp directory.
			this.mimeCfg.setDir(System.getProperty("java.io.tmpdir"));
			this.mgr = mgr;
			this.operationContext = operationContext;
		}
		
		public void parse(HttpServletRequest request)
				throws IOException, RTXException {
			String contentType = request.getContentType();
			// The boundary is taken from the request header, so a `multipart/related` request
			// without a boundary parameter fails here before any body is read.
			String boundary = MultipartHelper.getBoundary(contentType);
			if (boundary == null) {
				throw new IllegalArgumentException(
						"Could not find boundary in content type: "
								+ contentType);
			}
			parse(request.getInputStream(), boundary, true);
			// Wrapped only after the whole parse, because the recursive `parse` still needs to
			// append to the lists.
			this.attachmentBlobs = Collections.unmodifiableList(this.attachmentBlobs);
			this.attachmentCids = Collections.unmodifiableList(this.attachmentCids);
			if (this.size > this.maxSize) {
				throw new IOException(
						"The maximum upload file size has been exceeded: "
								+ "request-size=" + this.size + " > max-size="
								+ this.maxSize);
			}
		}
		
		/**
		 * The `first` flag marks the level whose first non-multipart part is the SOAP XML. Nested
		 * calls pass false, so every non-multipart part inside a nested multipart becomes an
		 * attachment.
		 */
		private void parse(InputStream in, String boundary, boolean first)
				throws IOException, RTXException {
			MIMEMessage msg = new MIMEMessage(in, boundary, this.mimeCfg);
			Iterator i = msg.getAttachments().iterator();
			while (i.hasNext()) {
				MIMEPart part = (MIMEPart) i.next();
				String contentType = part.getContentType();
				// A nested multipart part leaves `first` untouched at this level, so the next
				// plain part here can still be taken as the XML.
				if (contentType.startsWith("multipart/")) {
					// Nested part => recurse
					String subBoundary = MultipartHelper.getBoundary(part
							.getContentType());
					if (subBoundary == null) {
						throw new IllegalArgumentException(
								"Could not find boundary in content type: "
										+ part.getContentType());
					}
					parse(part.readOnce(), subBoundary, false);
				} else if (first) {
					// The first part holds the SOAP XML
					first = false;
					// The charset comes from this part's own content type and is used to decode
					// the XML bytes into `xmlContent`.
					String charset = MultipartHelper
							.getCharset(contentType);
					in = part.readOnce();
					this.xmlContent = IOUtils.toString(in, charset);
				} else {
					// Store the attachment as a virtual file
					File tempFile = File.createTempFile("att", ".soap");
					// The temp file is created and registered with the operation context before
					// any bytes are copied, so it is registered even if the copy then fails on the
					// size limit.
					tempFile.deleteOnExit();
					BLOBHelper.registerVirtualFile(this.operationContext, tempFile);
					InputStream subIn = part.readOnce();
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(
								tempFile));
						copyAttachment(subIn, out);
					} finally {
						IOUtils.closeQuietly(out);
					}
					// The content ID and the blob are added one after the other, which keeps both
					// lists at the same length and index order.
					this.attachmentCids.add(part.getContentId());
					// The file name is derived from the Content-Disposition header, the part's
					// content type and its content ID.
					String filename = MultipartHelper.getFilename(part
							.getHeader("Content-Disposition"), contentType, part
							.getContentId());
					this.attachmentBlobs
							.add(new ExternalBLOBData(filename, tempFile,
									this.mgr));
				}
				// Closes the part once it has been handled, whichever of the three branches it
				// went through.
				part.close();
			}
		}
		
		private void copyAttachment(InputStream in, OutputStream out)
				throws IOException {
			byte[] buffer = new byte[4096];
			int n;
			// The limit is checked after every chunk of up to 4096 bytes. For example, with
			// maxSize 10000, three full reads bring size to 12288 and the copy aborts in the
			// middle of the file.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				this.size += n;
				if (this.size > this.maxSize) {
					throw new IOException(
							"The maximum upload file size has been exceeded: "
									+ "request-size=" + this.size + " > max-size="
									+ this.maxSize);
				}
			}
		}
	}
	
	/**
	 * Subclasses the Struts commons-upload handler only to reuse its `convertSizeToBytes` parsing
	 * for the module's configured maximum file size.
	 */
	private static final class MultipartRequestHandlerHelper extends
			CommonsMultipartRequestHandler {
		private ModuleConfig moduleConfig;

		private MultipartRequestHandlerHelper(HttpServletRequest request) {
			// Struts keeps the current module's `ModuleConfig` under this request attribute. The
			// helper reads it in its constructor, so it only works inside a Struts request.
			this.moduleConfig = (ModuleConfig) request.getAttribute("org.apache.struts.action.MODULE");
		}
		
		public long getSizeMax() {
			// The configured max file size string is converted to bytes. 262144000 (250 × 1024 ×
			// 1024) is the fallback when it cannot be converted.
			return convertSizeToBytes(
						this.moduleConfig.getControllerConfig().getMaxFileSize(),
						262144000L);
		}
		
		public static long getMaxSize(HttpServletRequest request) {
			MultipartRequestHandlerHelper handler = new MultipartRequestHandlerHelper(request);
			return handler.getSizeMax();
		}
	}
	
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * After selecting the right forward specified by the SOAP operation, put
	 * the SOAP envelope and the attachments in the operation context map; in
	 * this way the request is ready to be processed by the appropriate
	 * operation service.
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
	 * @return The forward to the right service based on the parameters in the
	 *         SOAP request.
	 * 
	 * @throws Exception
	 *             if the application business logic throws an exception
	 */
	public ActionForward execute(ActionMapping mapping, 
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionForward forward = null;
		try {
			forward = doExecute(mapping, form, request, response);
		} finally {
			// A null forward means `doExecute` either threw or returned nothing, and in both cases
			// the session is invalidated before the exception propagates or null is returned.
			if (forward == null) {
				invalidateSession(request);
			}
		}
		return forward;
	}
		
	private ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		logDebug("================== Entering SOAP Port Action ==================",
				mapping);
		
		// Flags the request as being in SOAP mode for components that run later in the same
		// request.
		request.setAttribute("com.cyderex.struts.SOAP_MODE", Boolean.TRUE);
		
		RTXManager rtx = getRTXManager();
		ModelService modelService = rtx.getModelService();
		// Drops the leading slash of the action path, so "/orders" is looked up as "orders".
		String portPath = mapping.getPath().substring(1);
		if (modelService.isPortSecureByPath(portPath)
				&& !request.isSecure()) {
			throw new WRSecurityException(
					"Unable to access the secure page '" +
						portPath +
						"' with an unsecure HTTP request");
		}
		
		Map operationContext = (Map) request.getAttribute(
								"com.cyderex.struts.OPERATION_CONTEXT");
		// An operation context already stored on the request is reused as is. A new one is built
		// only once per request and is then published on the request for later actions.
		if (operationContext == null) {
			// Create the operation context if none exists yet
			logDebug("Preparing operation context", mapping);
			operationContext = ContextFactory.createNewLocalContext();
						
			// Store the request and the response in the context
			operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
			operationContext.put("HTTP_SERVLET_REQUEST", request);
			operationContext.put("HTTP_SERVLET_RESPONSE", response);
			operationContext.put("http-servlet-request", request);
			operationContext.put("http-servlet-response", response);
			request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT",
					operationContext);
			operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));
		}
		// Runs for both new and reused contexts.
		storeRemoteAddress(operationContext, request);

		String contentType = request.getContentType();
		String method = request.getMethod();
		MultipartHandler multipartHandler = null;
		// Only `multipart/related` POSTs go through the MIME parser. Any other request has its
		// body read directly as the SOAP XML.
		if (contentType != null
				&& contentType.startsWith("multipart/related")
				&& method.equalsIgnoreCase("POST")) {
			long maxSize = MultipartRequestHandlerHelper.getMaxSize(request);
			multipartHandler = new MultipartHandler(maxSize, getRTXManager(),
					operationContext);
			// Parse the parts
			multipartHandler.parse(request);
		}

		// Parse the SOAP XML, without resolving external entities
		SAXReader saxReader = new SAXReader();
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		if (multipartHandler != null) {
			doc = saxReader.read(new StringReader(multipartHandler.xmlContent));
		} else {
			doc = saxReader.read(request.getReader());
		}

		// Validate the document
		Element root = doc.getRootElement();
		// The envelope is checked in order: the document must have a root, the root's local name
		// must be `Envelope`, and its namespace must be the SOAP 1.1 envelope URI.
		if (root == null) {
			throw new ServletException("The input document is empty");
		} else if (!root.getName().equals("Envelope")) {
			throw new ServletException(
					"Expected root element 'Envelope' but found '"
							+ root.getName() + "'");
		} else if (!"http://schemas.xmlsoap.org/soap/envelope/".equals(root
				.getNamespaceURI())) {
			throw new ServletException(
							"Expected 'http://schemas.xmlsoap.org/soap/envelope/'" +
									" as namespace URI for the root element but found '"
									+ root.getNamespaceURI() + "'");
		}

		// Get the body
		Element body = (Element) root
				.selectSingleNode("*[local-name() = 'Body' and namespace-uri() = '"
						+ "http://schemas.xmlsoap.org/soap/envelope/" + "']");
		if (body == null) {
			throw new ServletException(
					"Expected element 'Body' with namespace URI '"
							+ "http://schemas.xmlsoap.org/soap/envelope/" + "'");
		} else if (body.elements().isEmpty()) {
			throw new ServletException("Empty SOAP body");
		}

		// Get the binding style from mapping and save it also in operation context
		String bindingStyle = StringUtils.defaultIfEmpty(
									mapping.getProperty("bindingStyle"),
									"rpcLiteral");						
		operationContext.put("com.cyderex.rtx.SOAP_BINDING_STYLE", bindingStyle);
		ActionForward forward = null;
		if ("rpcLiteral".equals(bindingStyle)) {
			// rpc/literal 
			// Get the operation name from the first element in the body
			Element call = (Element) body.elements().get(0);
			String uri = call.getNamespaceURI();
			String localName = call.getName();
			// The forward key is the first body element's name in `{namespace}localName` form. For
			// example, element `getOrder` in namespace `urn:x` gives the key `{urn:x}getOrder`,
			// and no namespace gives `{}getOrder`.
			String forwardKey = new StringBuffer("{")
						.append((uri != null ? uri : ""))
						.append("}")
						.append((localName != null ? localName : "")).toString();
			forward = mapping.findForward(forwardKey);
			// Only for that one namespace is a second lookup tried, using the namespace-less key
			// `{}localName`.
			if (forward == null && ("http://www.webml.org/webservices/wsdl".equals(uri))) {
				
				// Retry without the namespace
				forwardKey = new StringBuffer("{}").append((localName != null ? localName : "")).toString();
				forward = mapping.findForward(forwardKey);
			}
			if (forward == null) {
				throw new ServletException("The name '" + localName
						+ "' (namespace URI '" + uri
						+ "') does not identify a valid operation");
			}
		} else if ("documentLiteral".equals(bindingStyle)) {
			// doc/literal
			List paramNames = new ArrayList();
			// Every body child contributes its local name, duplicates included. The names are then
			// sorted and joined with "|", so children b, a, b give the key "a|b|b", whatever their
			// order in the message.
			for (Iterator i = body.elements().iterator(); i.hasNext();) {
				Element child = (Element) i.next();
				paramNames.add(child.getQName().getName());
			}
			Collections.sort(paramNames);
			forward = mapping.findForward(StringUtils.join(paramNames, "|"));
			if (forward == null) {
				throw new ServletException(
						"Unable to identify the operation to execute");
			}
		} else {
			// Unsupported binding style
			throw new RTXException("Unsupported SOAP binding style: " + bindingStyle);
		} 

		// The envelope and attachments are stored only after a forward has been found. When there
		// are no attachments, empty arrays are stored, so readers never find these keys missing.
		operationContext.put("inputSoapEnvelope", doc);
		if (multipartHandler != null) {
			operationContext.put("inputSoapAttachmentBlobs",
					multipartHandler.attachmentBlobs.toArray());
			operationContext.put("inputSoapAttachmentCids",
					multipartHandler.attachmentCids.toArray());
		} else {
			operationContext.put("inputSoapAttachmentBlobs",
					ArrayUtils.EMPTY_OBJECT_ARRAY);
			operationContext.put("inputSoapAttachmentCids",
					ArrayUtils.EMPTY_OBJECT_ARRAY);
		}

		logDebug("================== Leaving SOAP Port Action ==================",
				mapping);
		
		return forward;
	}
}
