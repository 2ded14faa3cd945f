/*
 * Calls a SOAP web service as one configurable operation unit. The constructor reads the
 * RequestResponseUnit or OneWayUnit element once: endpoint, credentials, action, method, timeout,
 * optional XSL transformers and three lists of parameter names. execute chooses the endpoint and
 * builds the request either from context parameters or from a supplied document, which may first
 * be transformed. It then sends the request with MessageDispatcher, parses the reply and detects a
 * SOAP Fault. It can strip the envelope and transform the output, and it records everything in a
 * WSUnitBean. Failures never propagate: they are reported as an error result.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.rtx.core.PasswordHelper;
import com.cyderex.rtx.ws.SOAPUtils;
import com.cyderex.rtx.xml.XMLTransformer;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.WSUnitBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class RequestResponseUnitService extends AbstractService implements
		RTXOperationUnitService {
	private static final String STATIC_ENDPOINT = "static";
	private static final String DYNAMIC_ENDPOINT = "dynamic";
	private static final String NONE = "none";
	private static final String DOCUMENT = "document";
	private boolean oneWay;
	private String endpointType;
	private String endpointURL;
	private String username;
	private String password;
	private String soapActionURI;
	private String methodName;
	private String methodNSURI;
	private int timeOut;
	private String inputType;
	private XMLTransformer inputTransformer;
	private boolean fullEnvelopeOutput;
	private XMLTransformer outputTransformer;
	private String[] parameters;
	private String[] inputParameters;
	private String[] outputParameters;
	/**
	 * These maps are keyed by parameter name, and only names with a non-blank nsURI or value get
	 * an entry.
	 */
	private Map parameterURIs;
	private Map defaultValues;

	/**
	 * oneWay is decided only by the name of the matched child element. A blank endpoint type, or a
	 * static endpoint with a blank URL, aborts construction with RTXException. The transformers
	 * are built once here and reused by every execute call.
	 */
	public RequestResponseUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);

		// Save required properties
		Element unit = (Element) descr
				.selectSingleNode("RequestResponseUnit | OneWayUnit");
		oneWay = unit.getName().equals("OneWayUnit");
		endpointType = unit.valueOf("endpoint/@type");
		endpointURL = unit.valueOf("endpoint/@url");
		if (StringUtils.isBlank(endpointType)) {
			throw new RTXException(
					"The required end point type has not been set.");
		}
		if (STATIC_ENDPOINT.equals(endpointType) && StringUtils.isBlank(endpointURL)) {
			throw new RTXException(
					"The required static endpoint URL has not been set.");
		}
		username = unit.valueOf("authentication/@username");
		password = unit.valueOf("authentication/@password");
		// Only the exact value true marks the stored password as encrypted, and it is decrypted
		// once here.
		if ("true".equals(unit.valueOf("authentication/@cryptedPassword"))) {
			password = PasswordHelper.decrypt(password, this);
		}
		soapActionURI = unit.valueOf("soapActionURI");
		methodName = unit.valueOf("method/@name");
		methodNSURI = unit.valueOf("method/@nsURI");
		// A missing or non-numeric timeOut becomes 0.
		timeOut = NumberUtils.toInt(unit.valueOf("timeOut"), 0);
		inputType = unit.valueOf("input/@type");
		if (StringUtils.isBlank(endpointType)) {
			throw new RTXException("The required input type has not been set.");
		}
		String inputXSLFile = unit.valueOf("input/@transformer");
		if (StringUtils.isNotBlank(inputXSLFile)) {
			inputTransformer = new XMLTransformer(inputXSLFile, mgr);
		}
		fullEnvelopeOutput = "true".equals(unit.valueOf("output/@fullEnvelope"));
		String outputXSLFile = unit.valueOf("output/@transformer");
		if (StringUtils.isNotBlank(outputXSLFile)) {
			outputTransformer = new XMLTransformer(outputXSLFile, mgr);
		}

		List parameterList = unit
				.selectNodes("WebServiceParameters/Parameter");
		parameters = new String[parameterList.size()];
		parameterURIs = new HashMap();
		defaultValues = new HashMap();
		// The array keeps every name in document order, including duplicates, while for a
		// duplicated name the maps keep the last non-blank entry.
		for (int i = 0; i < parameterList.size(); i++) {
			Element param = (Element) parameterList.get(i);
			parameters[i] = param.valueOf("@name");
			String namespace = param.valueOf("@nsURI");
			if (StringUtils.isNotBlank(namespace)) {
				parameterURIs.put(param.valueOf("@name"), namespace);
			}
			String defaultValue = param.valueOf("@value");
			if (StringUtils.isNotBlank(defaultValue)) {
				defaultValues.put(param.valueOf("@name"), defaultValue);
			}
		}

		parameterList = unit
				.selectNodes("InputTransformParameters/Parameter");
		inputParameters = new String[parameterList.size()];
		for (int i = 0; i < parameterList.size(); i++) {
			Element param = (Element) parameterList.get(i);
			inputParameters[i] = param.valueOf("@name");
		}

		parameterList = unit
				.selectNodes("OutputTransformParameters/Parameter");
		outputParameters = new String[parameterList.size()];
		for (int i = 0; i < parameterList.size(); i++) {
			Element param = (Element) parameterList.get(i);
			outputParameters[i] = param.valueOf("@name");
		}
	}

	/**
	 * Context keys are built as id.name. For example, for unit id q1 and parameter symbol the key
	 * is q1.symbol, while output transformer parameters use id.output.name. Any Throwable goes
	 * through fail, and a bean marked as an error is returned instead of an exception.
	 */
	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		WSUnitBean result = new WSUnitBean();
		try {
			String endpoint = null;
			// A dynamic endpoint is read from id.endpointURL on each call, and a blank value ends
			// the call with an error result.
			if (DYNAMIC_ENDPOINT.equals(endpointType)) {
				String paramName = new StringBuffer(String.valueOf(getId())).append(".endpointURL")
						.toString();
				endpoint = BeanHelper.asString(operationContext.get(paramName));
				if (StringUtils.isBlank(endpoint)) {
					fail(new StringBuffer("Could not find the required endpoint URL input parameter (")
							.append(paramName).append(") in the operation context")
							.toString(), null, result);
					return result;
				}
			} else {
				endpoint = endpointURL;
			}
			Document soapDoc = null;
			// Input type none builds the envelope here from the method name and the configured
			// parameters.
			if (NONE.equals(inputType)) {
				soapDoc = XMLUtils.newDocument();
				Element soapEnv = SOAPUtils.addSOAPEnvelope(soapDoc);
				Element soapBody = SOAPUtils.addSOAPBody(soapEnv);
				Element soapBodyContent = null;
				if (StringUtils.isNotBlank(methodNSURI)) {
					// A name without a colon gets the m: prefix bound to the method namespace, so
					// getQuote becomes m:getQuote while ns:getQuote is used as given.
					String prefix = (methodName.indexOf(':') == -1) ? "m:" : "";
					soapBodyContent = soapBody.addElement(
							new StringBuffer(String.valueOf(prefix)).append(methodName).toString(),
							methodNSURI);
				} else {
					soapBodyContent = soapBody.addElement(methodName);
				}
				for (int i = 0; i < parameters.length; i++) {
					Object paramValue = operationContext.get(new StringBuffer(String.valueOf(getId()))
							.append(".").append(parameters[i]).toString());
					// A value in the context takes precedence, and the configured default applies
					// only when the context holds null for the key.
					if (paramValue == null) {
						paramValue = defaultValues.get(parameters[i]);
					}
					// Element and Document values are wrapped as copies, one parameter element per
					// item. Other values become one text element per non-null string, so values a
					// and b for parameter id yield two id elements.
					Element[] domElems = getAsElementArray(paramValue);
					if (domElems != null) {
						for (int j = 0; j < domElems.length; j++) {
							if (domElems[j] != null) {
								String nsURI = (String) parameterURIs
										.get(parameters[i]);
								if (nsURI != null) {
									String prefix = (parameters[i]
											.indexOf(':') == -1) ? "m:" : "";
									soapBodyContent.addElement(
											new StringBuffer(String.valueOf(prefix)).append(parameters[i])
													.toString(), nsURI).add(
											domElems[j].createCopy());
								} else {
									soapBodyContent.addElement(parameters[i])
											.add(domElems[j].createCopy());
								}
							}
						}
					} else {
						String[] values = BeanHelper
								.asStringArray(paramValue);
						for (int j = 0; j < values.length; j++) {
							if (values[j] != null) {
								String nsURI = (String) parameterURIs
										.get(parameters[i]);
								if (nsURI != null) {
									String prefix = (parameters[i]
											.indexOf(':') == -1) ? "m:" : "";
									soapBodyContent.addElement(
											new StringBuffer(String.valueOf(prefix)).append(parameters[i])
													.toString(), nsURI)
											.setText(values[j]);
								} else {
									soapBodyContent.addElement(parameters[i])
											.setText(values[j]);
								}
							}
						}
					}
				}
				if (getLog().isDebugEnabled()) {
					logDebug(new StringBuffer("Input document: ")
							.append(SystemUtils.LINE_SEPARATOR).append(XMLUtils.toString(soapDoc))
							.toString());
				}
			} else if (DOCUMENT.equals(inputType)) {
				// Input type document takes a dom4j Document from id.inputDocument. A missing
				// value gives an empty document, and any other type fails the call.
				String paramName = new StringBuffer(String.valueOf(getId())).append(".inputDocument")
						.toString();
				Object inputObj = operationContext.get(paramName);
				if (inputObj == null) {
					soapDoc = XMLUtils.newDocument();
				} else if (inputObj instanceof Document) {
					soapDoc = (Document) inputObj;
				} else {
					fail(new StringBuffer("The required document input parameter (").append(paramName)
							.append(") has type ").append(inputObj.getClass())
							.append(" instead of type org.dom4j.Document")
							.toString(), null, result);
					return result;
				}
				if (getLog().isDebugEnabled()) {
					logDebug(new StringBuffer("Input document: ")
							.append(SystemUtils.LINE_SEPARATOR).append(XMLUtils.toString(soapDoc))
							.toString());
				}
				// The input transformer receives only the listed parameters that are present in
				// the context, keyed by their plain names.
				if (inputTransformer != null) {
					Map trInputs = new HashMap();
					for (int i = 0; i < inputParameters.length; i++) {
						Object value = operationContext.get(new StringBuffer(String
								.valueOf(getId())).append(".").append(inputParameters[i]).toString());
						if (value != null) {
							trInputs.put(inputParameters[i], value);
							if (getLog().isDebugEnabled()) {
								logDebug(new StringBuffer(String.valueOf(inputParameters[i])).append("=")
										.append(computeLogMessage(value, 300))
										.toString());
							}
						}
					}
					XMLTransformer.Result trResult = inputTransformer.transform(soapDoc,
							trInputs, this, operationContext, sessionContext);
					soapDoc = trResult.getDocument();
					if (getLog().isDebugEnabled()) {
						logDebug(new StringBuffer("Transformed input document: ")
								.append(SystemUtils.LINE_SEPARATOR).append(XMLUtils
										.toString(soapDoc)).toString());
					}
				}
			}
			// The request document is stored before sending, so the bean carries it even when
			// dispatch fails.
			result.setRequestXmlDocument(soapDoc);
			String requestMsg = XMLUtils.toString(soapDoc);
			HttpClientService clientService = (HttpClientService) getManager()
					.getService("_httpClient", HttpClientService.class);
			HttpClientConfiguration clientConfig = new HttpClientConfiguration(
					timeOut, endpoint.startsWith("https:"), username, password);
			MessageDispatcher dispatcher = new MessageDispatcher(endpoint,
					soapActionURI, requestMsg, clientService, clientConfig);
			// One-way calls report success once the request is sent, and no response is parsed.
			if (oneWay) {
				dispatcher.dispatchOneWay();
				result.setResultCode("success");
				return result;
			} else {
				String responseMsg = dispatcher.dispatch();
				logDebug(new StringBuffer("Response message: ")
						.append(SystemUtils.LINE_SEPARATOR).append(responseMsg).toString());
				Document outputDoc = XMLUtils.parse(responseMsg);
				result.setResponseXmlDocument(outputDoc);
				// Success means no Fault element under Envelope and Body in the SOAP 1.1 envelope
				// namespace. Matching is by local name and namespace, so any prefix is accepted. A
				// fault does not throw: it yields an error result that still carries both
				// documents.
				boolean success = outputDoc
						.selectSingleNode("/*[local-name(.) = 'Envelope' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/']/*[local-name(.) = 'Body' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/']/*[local-name(.) = 'Fault' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/']") == null;
				if (!success && getManager().getModelService().isLogSOAPFault()) {
					logError(new StringBuffer("The Web service returned a fault response")
							.append(SystemUtils.LINE_SEPARATOR).append("Input message:")
							.append(SystemUtils.LINE_SEPARATOR).append(requestMsg)
							.append(SystemUtils.LINE_SEPARATOR).append("Response message: ")
							.append(SystemUtils.LINE_SEPARATOR).append(responseMsg)
							.toString(), null);
				}
				// Unless the full envelope was requested, the output becomes a new document whose
				// root is a copy of the first Body child. When no such child is found, the
				// document has no root.
				if (!fullEnvelopeOutput) {
					Element firstBodyChild = (Element) outputDoc
							.selectSingleNode("/*[local-name(.) = 'Envelope' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/']/*[local-name(.) = 'Body' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/']/*[1]");
					Document newOutputDoc = XMLUtils.newDocument();
					if (firstBodyChild != null) {
						newOutputDoc.setRootElement(firstBodyChild
								.createCopy());
					}
					outputDoc = newOutputDoc;
				}
				if (outputTransformer != null) {
					Map trInputs = new HashMap();
					for (int i = 0; i < outputParameters.length; i++) {
						Object value = operationContext.get(new StringBuffer(String
								.valueOf(getId())).append(".output.").append(outputParameters[i]).toString());
						if (value != null) {
							trInputs.put(outputParameters[i], value);
						}
					}
					XMLTransformer.Result trResult = outputTransformer.transform(outputDoc,
							trInputs, this, operationContext, sessionContext);
					outputDoc = trResult.getDocument();
					if (getLog().isDebugEnabled()) {
						logDebug(new StringBuffer("Transformed response message: ")
								.append(SystemUtils.LINE_SEPARATOR).append(XMLUtils
										.toString(outputDoc)).toString());
					}
					// Each output parameter's value list becomes a String array, and a single
					// value is unwrapped, so [42] becomes the string 42 while [a, b] stays an
					// array.
					Map resultParams = new HashMap();
					Map params = trResult.getOutputParameters();
					Iterator i = params.keySet().iterator();
					while (i.hasNext()) {
						String name = (String) i.next();
						List valueList = (List) params.get(name);
						Object value = BeanHelper
								.asStringArray(valueList.toArray());
						if (((String[]) value).length == 1) {
							value = ((String[]) value)[0];
						}
						resultParams.put(name, value);
						if (getLog().isDebugEnabled()) {
							logDebug(new StringBuffer(String.valueOf(name)).append("=")
									.append(computeLogMessage(value, 300))
									.toString());
						}
					}
					result.setMap(resultParams);
				}
				result.setXmlDocument(outputDoc);
				result
						.setResultCode(success ? "success"
								: "error");
				return result;
			}
		} catch (Throwable e) {
			fail("Unable to execute service", e, result);
			return result;
		}
	}

	/**
	 * Returns null when the value is not an Element, a Document or an array of them, and the
	 * caller then treats it as strings. A Document contributes its root element. In an array, null
	 * items are skipped but any other item makes the result null, so {element, null, document}
	 * gives two elements and {element, "x"} gives null.
	 */
	private Element[] getAsElementArray(Object value) {
		if (value instanceof Element) {
			return new Element[] { (Element) value };
		} else if (value instanceof Document) {
			return new Element[] { ((Document) value).getRootElement() };
		} else if (value instanceof Object[]) {
			Object[] objects = (Object[]) value;
			List elems = new ArrayList();
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] instanceof Element) {
					elems.add(objects[i]);
				} else if (objects[i] instanceof Document) {
					elems.add(((Document) objects[i]).getRootElement());
				} else if (objects[i] != null) {
					return null;
				}
			}
			return (Element[]) elems.toArray(new Element[0]);
		} else {
			return null;
		}
	}

	/**
	 * Logs the message with t, which may be null, and marks the bean as an error with the unit id
	 * in brackets before the message, as in [q1] text.
	 */
	private void fail(String msg, Throwable t,
			BasicOperationUnitBean resultBean) {
		logError(msg, t);
		resultBean.setErrorMessage(new StringBuffer("[").append(getId()).append("] ")
				.append(msg).toString());
		resultBean.setException(t);
		resultBean.setResultCode("error");
	}

	/**
	 * Clears both transformers, so a later execute would skip all transformation.
	 */
	public void dispose() {
		inputTransformer = null;
		outputTransformer = null;
	}

}
