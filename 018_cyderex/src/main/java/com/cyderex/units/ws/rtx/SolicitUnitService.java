/*
 * Reads an incoming request and extracts the configured parameters into a map keyed by parameter
 * id, which is returned in a SolictUnitBean. The constructor records the operation name and
 * namespace, builds the XPath used to find the operation element, and loads the SolicitParameter
 * entries into four parallel arrays. execute dispatches on the service mode in the operation
 * context. REST requests copy the request parameters whose names match the parameter tags. SOAP
 * requests parse the input envelope's body according to the binding style and also pass on the
 * input attachment arrays. A missing envelope or operation element, or a runtime exception, is
 * logged and reported as an error result.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.SolictUnitBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class SolicitUnitService extends AbstractService
    implements RTXOperationUnitService {

    protected String operationName;

    protected String operationNSURI;

    protected String opElemXPath;

    protected String[] outputParamIds;

    protected String[] outputParamTags;

    protected String[] outputParamSchemas;

    protected String[] outputParamTypes;

    public SolicitUnitService(String serviceId, RTXManager serviceManager,
            Element descriptor) throws RTXException {
        super(serviceId, serviceManager, descriptor);

        operationName = descriptor.valueOf("SolicitUnit/@operation");
        operationNSURI = descriptor.valueOf("SolicitUnit/@nsURI");
        if (StringUtils.isBlank(operationName)) {
            throw new RTXException(
                    "The SolicitUnit name has not been set.");
        }

        // XPath selecting the operation element inside the SOAP body
        if (StringUtils.isBlank(operationNSURI)) {
            // With no namespace configured, the operation element matches by local name when it is
            // unqualified or in the fixed default namespace given here, so operation 'getQuote'
            // matches <getQuote> in either. With a namespace, both the local name and that exact
            // namespace must match.
            opElemXPath = "*[local-name() = '" + operationName
                    + "' and (namespace-uri() = '' or namespace-uri() = '"
                    + "http://www.webml.org/webservices/wsdl" + "')]";
        } else {
            opElemXPath = "*[local-name() = '" + operationName
                    + "' and namespace-uri() = '" + operationNSURI + "']";
        }

        // Index i in the four arrays describes the i-th SolicitParameter in document order.
        List/* <Element> */ outputParams = descriptor
                .selectNodes("SolicitUnit/SolicitParameter");
        outputParamIds = new String[outputParams.size()];
        outputParamTags = new String[outputParams.size()];
        outputParamSchemas = new String[outputParams.size()];
        outputParamTypes = new String[outputParams.size()];
        for (int i = 0; i < outputParams.size(); ++i) {
            Element outputParam = (Element) outputParams.get(i);
            outputParamIds[i] = outputParam.valueOf("@id");
            outputParamTags[i] = outputParam.valueOf("@name");
            outputParamSchemas[i] = outputParam.valueOf("@xmlSchema");
            outputParamTypes[i] = outputParam.valueOf("@xsdType");
        }
    }

    public Object execute(Map operationContext, Map sessionContext)
            throws RTXException {
        // Any mode other than the exact string REST, including an absent one, is handled as SOAP.
        if ("REST".equals(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"))) {
            return executeREST(operationContext, sessionContext);
        }
        return executeSOAP(operationContext, sessionContext);
    }

    private Object executeREST(Map operationContext, Map sessionContext)
            throws RTXException {
        SolictUnitBean result = new SolictUnitBean();
        Map requestParameters = (Map) operationContext
                .get("com.cyderex.rtx.WR_REQUEST_PARAMETERS");
        // The request parameters are joined into a string only for the debug log. Multi-valued
        // entries are comma-joined, so ids={1,2} gives 'ids=1,2', and entries are appended with no
        // separator between them.
        StringBuffer sb = new StringBuffer();
        if (requestParameters != null) {
            for (Iterator it = requestParameters.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Object v = entry.getValue();
                if (v instanceof String[]) {
                    v = StringUtils.join((String[]) v, ',');
                }
                sb.append(entry.getKey() + "=" + v);
            }
        }
        logDebug("Request parameters: " + SystemUtils.LINE_SEPARATOR + sb.toString());
        try {
            Map outputParameters = new HashMap();
            // Each configured tag is looked up as a request parameter name, and its raw value is
            // stored under the parameter id. With no request parameters the map stays empty and
            // the result is still success.
            for (int i = 0; requestParameters != null && i < outputParamTags.length; i++) {
                String outputParamTag = outputParamTags[i];
                Object values = requestParameters.get(outputParamTag);
                if (values != null) {
                    outputParameters.put(outputParamIds[i], values);
                }
            }
            result.setMap(outputParameters);
            result.setResultCode("success"); //$NON-NLS-1$
            return result;
        } catch (RuntimeException e) {
            fail("Unable to execute service", e, result);
            return result;
        }
    }

    private Object executeSOAP(Map operationContext, Map sessionContext)
            throws RTXException {
        SolictUnitBean result = new SolictUnitBean();
        // The SOAP path needs the parsed envelope under 'inputSoapEnvelope'; without it the bean
        // reports an error at once.
        Document doc = (Document) operationContext.get("inputSoapEnvelope");
        if (doc == null) {
            fail("Could not find the SOAP envelope in the operation context, with key 'RTXConstants.INPUT_SOAP_ENV_KEY'",
                    null, result);
            return result;
        }
        if (getLog().isDebugEnabled()) {
            logDebug("Request document: " + SystemUtils.LINE_SEPARATOR
                    + XMLUtils.toString(doc));
        }
        try {
            // The whole envelope is kept on the result as well as the extracted parameters.
            result.setSoapEnvelope(doc);
            Element root = doc.getRootElement();
            // The Body element is matched by local name and the SOAP 1.1 envelope namespace, so
            // the prefix the sender used does not matter.
            Element body = (Element) root
                    .selectSingleNode("*[local-name(.) = 'Body' and namespace-uri(.) = 'http://schemas.xmlsoap.org/soap/envelope/']");
            Map outputParameters = new HashMap();
            String bindingStyle = BeanHelper.asString(operationContext
                    .get("com.cyderex.rtx.SOAP_BINDING_STYLE"));
            if ("rpcLiteral".equals(bindingStyle)) {
                // In rpcLiteral style the parameters are children of the operation element, which
                // is found with the XPath built in the constructor. A missing operation element is
                // an error.
                Element opElement = (Element) body.selectSingleNode(opElemXPath);
                if (opElement == null) {
                    fail("Expected element '" + operationName + "' with namespace URI '"
                            + operationNSURI + "' in the SOAP body", null, result);
                    return result;
                }
                for (int i = 0; i < outputParamTags.length; i++) {
                    // Children are matched by tag name in no namespace, and all occurrences are
                    // collected.
                    List children = opElement.elements(QName.get(outputParamTags[i], (String) null, (String) null));
                    int childSize = children.size();
                    if (childSize == 0) {
                        continue;
                    }
                    // Simple-typed parameters become a String array with one entry per occurrence,
                    // so two <id> children '3' and '5' give {"3","5"}. Complex parameters take
                    // only the first occurrence, copied into a standalone Document.
                    if (isSimpleType(outputParamTypes[i])) {
                        String[] values = new String[childSize];
                        for (int j = 0; j < childSize; j++) {
                            Element childElem = (Element) children.get(j);
                            values[j] = childElem.getText();
                            if (values[j] == null) {
                                values[j] = ""; //$NON-NLS-1$
                            }
                        }
                        outputParameters.put(outputParamIds[i], values);
                    } else {
                        Element rootElem = (Element) children.get(0);
                        Document newDoc = DocumentHelper.createDocument(rootElem.createCopy());
                        outputParameters.put(outputParamIds[i], newDoc);
                    }
                }
            } else if ("documentLiteral".equals(bindingStyle)) {
                // In documentLiteral style the parameters are direct children of the body, looked
                // up by XSD type name with any '[...]' suffix removed; 'Order[ComplexType]' looks
                // for <Order>.
                for (int i = 0; i < outputParamTypes.length; i++) {
                    // the element name is the type name without the "[...]" suffix
                    String elementTypeName = StringUtils.substringBefore(outputParamTypes[i], "[");
                    List children = body.elements(elementTypeName);
                    int childSize = children.size();
                    if (childSize == 0) {
                        continue;
                    }
                    Document[] values = new Document[childSize];
                    for (int j = 0; j < childSize; j++) {
                        values[j] = DocumentHelper.createDocument(((Element) children.get(j)).createCopy());
                    }
                    // A single match is stored as one Document and several as a Document array, so
                    // readers of the map must handle both shapes.
                    if (values.length == 1) {
                        outputParameters.put(outputParamIds[i], values[0]);
                    } else {
                        outputParameters.put(outputParamIds[i], values);
                    }
                }
            } else {
                // An unrecognised style, including a missing one, ends here.
                throw new RTXException("Unsupported SOAP binding style: " + bindingStyle);
            }
            result.setMap(outputParameters);
            result.setResultCode("success"); //$NON-NLS-1$
            // The attachment arrays are passed on as found in the context, and are null when the
            // context has no entry for them.
            result.setAttachmentBlobs((Object[]) operationContext.get("inputSoapAttachmentBlobs"));
            result.setAttachmentCids((Object[]) operationContext.get("inputSoapAttachmentCids"));
            return result;
        } catch (RuntimeException e) {
            // Any runtime exception while reading the envelope is reported as an error result,
            // with the exception attached.
            fail("Unable to execute service", e, result);
            return result;
        }
    }

    /**
     * An empty type, or one containing the '[SimpleType]' marker, counts as simple; any other type
     * is handled as complex.
     */
    private boolean isSimpleType(String xsdType) {
        return xsdType.equals("") || xsdType.indexOf("[SimpleType]") != -1;
    }

    /**
     * Logs the message with its cause, prefixes it with the unit id on the bean, attaches the
     * cause and sets the 'error' code.
     */
    private void fail(final String msg, final Throwable t,
            final SolictUnitBean resultBean) {
        logError(msg, t);
        resultBean.setErrorMessage("[" + getId() + "] " + msg); //$NON-NLS-1$//$NON-NLS-2$
        resultBean.setException(t);
        resultBean.setResultCode("error"); // $NON-NLS-1$
    }

    public void dispose() {
    }
}
