/*
 * Runs one configured XML transformation and returns its output document and output parameters in
 * a WSUnitBean. The constructor reads the transformer, the number of input documents and the input
 * parameter names from the unit descriptor. execute then gathers the input document(s) and named
 * parameters from the operation context, all keyed by this unit's id, and calls the transformer.
 * Its output parameters are turned into arrays. Any failure is caught and reported through the
 * bean's result code and error message, never thrown, so callers must check the result code.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.xml.XMLTransformer;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.WSUnitBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Configuration fields are filled once by the constructor and read on every execute call.
 */
public class AdapterUnitService extends AbstractService implements RTXOperationUnitService {
    protected XMLTransformer transformer;
    protected String[] inputParameters;
    /**
     * Always at least 1; when it is above 1, execute merges several numbered input documents under
     * one root.
     */
    protected int inputDocCount;

    public AdapterUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);

        String inputDocCountString = descr.valueOf("AdapterUnit/@inputDocCount");
        try {
            // Missing or unparseable text gives the default 1, and values below 1 are raised to 1:
            // "3" gives 3, while "0", "-2" or "abc" give 1.
            inputDocCount = Math.max(NumberUtils.toInt(inputDocCountString, 1), 1);

        } catch (Throwable e) {
            logError("Wrong input document cound value", e);
            throw new RTXException("Wrong input document count value", e);
        }

        transformer = new XMLTransformer(descr.valueOf("AdapterUnit/@transformer"),
            mgr);

        // Each InputParameter element's text becomes one parameter name, kept in descriptor order.
        List inputParameterList = descr.selectNodes("AdapterUnit/InputParameters/InputParameter");
        inputParameters = new String[inputParameterList.size()];
        for (int i = 0; i < inputParameterList.size(); i++) {
            inputParameters[i] = ((Element) inputParameterList.get(i)).valueOf(".");
        }
    }

    /**
     * Reads "<id>.inputDocument" or "<id>.inputDocument1".."<id>.inputDocumentN" and
     * "<id>.<param>" from the operation context. Always returns a bean whose result code is
     * "success" or "error".
     */
    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        WSUnitBean result = new WSUnitBean();

        try {
            Document inputDoc = null;
            // With a count of 3, the roots of "<id>.inputDocument1", "2" and "3" are copied, in
            // that order, under a new "root" element. Absent documents, or documents without a
            // root, are skipped, so the merged root may have fewer children or none.
            if (inputDocCount != 1) {
                inputDoc = XMLUtils.newDocument();
                Element root = inputDoc.addElement("root");
                for (int i = 1; i <= inputDocCount; i++) {
                    Document childDoc = (Document) operationContext.get(getId()
                        + ".inputDocument" + i);
                    if (childDoc != null) {
                        Element childRoot = childDoc.getRootElement();
                        if (childRoot != null) {
                            // The root is copied rather than moved, so the caller's documents in
                            // the context are not detached or changed.
                            root.add(childRoot.createCopy());
                        }
                    }
                }

            } else {
                inputDoc = (Document) operationContext.get(this.getId() + ".inputDocument");
                if (inputDoc == null) {
                    // A missing single input becomes an empty document, so the transformer never
                    // receives null.
                    inputDoc = XMLUtils.newDocument();
                }
            }
            
            if (this.getLog().isDebugEnabled()) {
                this.logDebug("Input document: " + SystemUtils.LINE_SEPARATOR
                        + XMLUtils.toString(inputDoc));
            }

            Map trInputs = new HashMap();
            for (int i = 0; i < this.inputParameters.length; i++) {
                Object value = operationContext.get(this.getId() + "." + this.inputParameters[i]);
                // Null values are left out of the map rather than stored as null, so the
                // transformer sees no key for them.
                if (value != null) {
                    trInputs.put(this.inputParameters[i], value);
                }
            }

            XMLTransformer.Result trResult = this.transformer.transform(inputDoc, trInputs, this, operationContext, sessionContext);

            Document outputDoc = trResult.getDocument();
            result.setXmlDocument(outputDoc);


            if (this.getLog().isDebugEnabled()) {
                this.logDebug("Output document: " + SystemUtils.LINE_SEPARATOR
                    + XMLUtils.toString(outputDoc));
            }

            Map outputParams = new HashMap();
            Map params = trResult.getOutputParameters();
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry param = (Map.Entry) i.next();
                String name = param.getKey().toString();
                List valueList = (List) param.getValue();
                // Each output parameter's List becomes an Object[]; an empty list gives an empty
                // array.
                outputParams.put(name, valueList.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY));
                if (this.getLog().isDebugEnabled()) {
                    this.logDebug(name + "=" + computeLogMessage(valueList, 300));
                }
            }
            result.setMap(outputParams);

            result.setResultCode("success");            

        } catch (Throwable e) {
            result.setResultCode("error");
            this.fail("Unable to execute service", e, result);
        }

        return result;
    }

    /**
     * Records the failure on the bean, prefixing the message with this unit's id, for example
     * "[u1] Unable to execute service".
     */
    private void fail(String msg, Throwable t, WSUnitBean resultBean) {
        this.logError(msg, t);
        resultBean.setErrorMessage("[" + this.getId() + "] " + msg);
        resultBean.setException(t);
        resultBean.setResultCode("error");
    }

    public void dispose() {
        this.transformer = null;
        this.inputParameters = null;
    }
}
