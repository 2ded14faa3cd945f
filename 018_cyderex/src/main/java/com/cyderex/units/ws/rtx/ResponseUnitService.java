/*
 * Produces the outgoing SOAP response for an operation. The constructor reads the operation name,
 * the namespace and the ordered ResponseParameter list from the descriptor into parallel arrays.
 * execute either assembles a new document from the parameter values found in the operation
 * context, or reuses an envelope already stored there. The resulting document and the attachment
 * blob and content-id arrays are written back into the operation context under the output keys.
 * The returned bean only reports success or error.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.xml.XMLUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class ResponseUnitService extends AbstractService
    implements RTXOperationUnitService {

    protected String operationName;

    protected String operationNSURI;

    protected String opElemXPath;

    protected String[] inputParamIds;

    protected String[] inputParamTags;

    protected String[] inputParamSchemas;

    protected String[] inputParamTypes;

    public ResponseUnitService(String serviceId, RTXManager serviceManager,
            Element descriptor) throws RTXException {
        super(serviceId, serviceManager, descriptor);

        // Both attributes come back as empty strings when absent. Only the operation name is
        // mandatory; an empty namespace later gives an unqualified root element.
        operationName = descriptor.valueOf("ResponseUnit/@operation");
        operationNSURI = descriptor.valueOf("ResponseUnit/@nsURI");
        if (StringUtils.isBlank(operationName)) {
            throw new RTXException(
                    "The ResponseUnit name has not been set.");
        }

        // The four arrays are parallel: index i holds the id, element name, schema and XSD type of
        // the i-th ResponseParameter in document order. With no parameters they all have length
        // zero, which makes execute reuse the stored envelope instead.
        List/* <Element> */ inputParams = descriptor
                .selectNodes("ResponseUnit/ResponseParameter");
        inputParamIds = new String[inputParams.size()];
        inputParamTags = new String[inputParams.size()];
        inputParamSchemas = new String[inputParams.size()];
        inputParamTypes = new String[inputParams.size()];
        for (int i = 0; i < inputParams.size(); ++i) {
            Element inputParam = (Element) inputParams.get(i);
            inputParamIds[i] = inputParam.valueOf("@id");
            inputParamTags[i] = inputParam.valueOf("@name");
            inputParamSchemas[i] = inputParam.valueOf("@xmlSchema");
            inputParamTypes[i] = inputParam.valueOf("@xsdType");
        }
    }

    public Object execute(Map operationContext, Map sessionContext)
            throws RTXException {
        BasicOperationUnitBean result = new BasicOperationUnitBean();

        /*
         * The output document of the Response Unit is either built from the
         * configured parameters or, when the unit has no parameters, taken
         * from the soapEnvelope document found in the operation context. It
         * is then stored as the output soap envelope.
         */

        Document doc = null;

        if (inputParamIds.length != 0) {
            // Build a document from input parameters instead of using the
            // document given in input.

            doc = XMLUtils.newDocument();
            Element root = null;

            // The binding style in the operation context decides the root: for rpcLiteral it is
            // the operation element, for documentLiteral a placeholder element that only groups
            // the parameter elements.
            String bindingStyle = BeanHelper.asString(operationContext
                    .get("com.cyderex.rtx.SOAP_BINDING_STYLE"));
            if ("rpcLiteral".equals(bindingStyle)) {
                if (StringUtils.isNotBlank(operationNSURI)) {
                    // no prefix is added if the operation name is already
                    // qualified
                    String prefix = operationName.indexOf(':') == -1 ? "m:" // $NON-NLS-1$
                            : ""; // $NON-NLS-1$ //$NON-NLS-2$
                    root = doc.addElement(prefix + operationName, operationNSURI);
                } else {
                    root = doc.addElement(operationName);
                }
            } else if ("documentLiteral"
                    .equals(bindingStyle)) {
                /*
                 * placeholder root element holding the parameter elements
                 */
                root = doc
                        .addElement("DocumentLiteralFakeRoot");
            }

            for (int i = 0; i < inputParamIds.length; i++) {
                Object parValue = operationContext.get(getId() + "." //$NON-NLS-1$
                        + inputParamIds[i]);
                if (parValue == null) {
                    continue;
                }

                // A Document value contributes a copy of its root element, so the source document
                // is left unchanged; a document with no root adds nothing.
                if(parValue instanceof Document) {
                    if(((Document)parValue).getRootElement() != null) {
                        root.add(((Document)parValue).getRootElement().createCopy());
                    }
                } else {
                    // Any other value becomes a string array and yields one element per entry, all
                    // named by the parameter's tag. For example, values {"a", null} under tag
                    // 'price' give <price>a</price><price></price>, since a null or empty entry
                    // becomes empty text.
                    String[] values = BeanHelper.asStringArray(parValue);
                    for (int y = 0; y < values.length; ++y) {
                        Element newElem = root.addElement(inputParamTags[i]);
                        newElem.setText(StringUtils.defaultIfEmpty(values[y], "")); //$NON-NLS-1$
                    }
                }
            }
        } else {
            // With no parameters configured, the document is taken as is from '<unit
            // id>.soapEnvelope'. Its absence is the only case that ends with an error result, and
            // in that case the output keys are left unset.
            doc = (Document) operationContext.get(getId() //$NON-NLS-1$
                    + ".soapEnvelope");
            /* check that the document exists */
            if (doc == null) {
                fail("Could not find the input document in the operation context", //$NON-NLS-1$
                        null, result);
                return result;
            }
        }

        // The attachment arrays are read from '<unit id>.attachmentBlobs' and '<unit
        // id>.attachmentCids', converted by BeanHelper, and stored under the output attachment
        // keys next to the envelope.
        operationContext.put("outputSoapEnvelope", doc);

        Object[] blobs = BeanHelper.asObjectArray(operationContext
                .get(getId() + ".attachmentBlobs"));
        Object[] cids = BeanHelper.asObjectArray(operationContext.get(getId()
                + ".attachmentCids"));

        operationContext.put("outputSoapAttachmentBlobs", blobs);
        operationContext.put("outputSoapAttachmentCids", cids);

        result.setResultCode("success"); //$NON-NLS-1$

        return result;
    }

    /**
     * Logs the message with its cause, then marks the bean as failed. The stored message is
     * prefixed by the unit id, e.g. '[unit1] Could not find...', and the cause may be null.
     */
    private void fail(final String msg, final Throwable t,
            final BasicOperationUnitBean resultBean) {
        logError(msg, t);
        resultBean.setErrorMessage("[" + getId() + "] " + msg); //$NON-NLS-1$//$NON-NLS-2$
        resultBean.setException(t);
        resultBean.setResultCode("error"); // $NON-NLS-1$
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void dispose() {
    }
}
