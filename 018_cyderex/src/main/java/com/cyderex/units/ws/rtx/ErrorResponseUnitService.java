/*
 * Builds a SOAP fault envelope and publishes it under the context key "outputSoapEnvelope" for the
 * web service response. The constructor reads ErrorResponseParameter elements into four arrays
 * that share one index per parameter. execute either reuses a ready envelope from the context or
 * assembles a fault from the message, exception and configured detail parameters.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.ws.SOAPUtils;
import com.cyderex.rtx.xml.XMLUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ErrorResponseUnitService extends AbstractService implements RTXOperationUnitService {
	/**
	 * Each of the four arrays has one slot per ErrorResponseParameter, so index i describes the
	 * same parameter in every array.
	 */
	protected String[] inputParamIds;
	protected String[] inputParamTags;
	protected String[] inputParamSchemas;
	protected String[] inputParamTypes;
	
	public ErrorResponseUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		List inputParams = descr.selectNodes("ErrorResponseParameter");
		this.inputParamIds = new String[inputParams.size()];
        this.inputParamTags = new String[inputParams.size()];
        this.inputParamSchemas = new String[inputParams.size()];
        this.inputParamTypes = new String[inputParams.size()];
        for (int i = 0; i < inputParams.size(); i++) {
        	Element inputParam = (Element)inputParams.get(i);
        	this.inputParamIds[i] = inputParam.valueOf("@id");
        	this.inputParamTags[i] = inputParam.valueOf("@name");
        	this.inputParamSchemas[i] = inputParam.valueOf("@xmlSchema");
        	this.inputParamTypes[i] = inputParam.valueOf("@xsdType");
        	
        }
	}

    /**
     * Always reports "success", even when it is building a fault.
     */
    public Object execute(Map operationContext, Map sessionContext) throws RTXException {
    	BasicOperationUnitBean result = new BasicOperationUnitBean();
    	
    	Document doc = (Document)operationContext.get(getId() + ".soapEnvelope");
    	// A document already supplied under "<id>.soapEnvelope" is published unchanged, and the
    	// fault-building inputs are ignored.
    	if (doc == null) {
    		doc = DocumentFactory.getInstance().createDocument();
	    	Element soapEnv = SOAPUtils.addSOAPEnvelope(doc);
	        Element soapBody = SOAPUtils.addSOAPBody(soapEnv);
	        
	        String msg = (String)operationContext.get(getId() + ".faultMessage");
	        Object exception = operationContext.get(getId() + ".faultException");
	        Element soapFault = SOAPUtils.addSOAPFault(soapBody, msg);
	        
	        // When detail parameters are configured, the detail element carries only their values;
	        // the exception and message go into the detail only when no parameters are configured.
	        if (this.inputParamIds.length != 0) {
	        	Element detail = SOAPUtils.addSOAPFaultDetail(soapFault, null);
	        	for (int i = 0; i < this.inputParamIds.length; i++) {
	            	Object parValue = operationContext.get(getId() + "." + this.inputParamIds[i]);
	            	if (parValue != null) {
	            		if (parValue instanceof Document) {
	            			Document xmlParValue = (Document)parValue;
	            			if (xmlParValue.getRootElement() != null) {
	                			detail.add(xmlParValue.getRootElement().createCopy());
	            			}
	            			
	            		} else {
	            			// Non-document values become one element per string, named by the
	            			// parameter's name attribute. For example, a value {"E1", null} with
	            			// name "code" gives <code>E1</code><code></code>, because null or
	            			// empty entries become empty text.
	            			String[] values = BeanHelper.asStringArray(parValue);
	            			for (int j = 0; j < values.length; j++) {
	            		        detail.addElement(this.inputParamTags[i]).setText(
	            		                            StringUtils.defaultIfEmpty(values[j], ""));	        
	            			}
	            		}
	            	}
	        	}
	        	
	        } else {
		        // The exception is preferred over the message when both are present.
		        SOAPUtils.addSOAPFaultDetail(soapFault, (exception != null ? exception : msg));
	        }
    	}

        if (this.getLog().isDebugEnabled()) {
            this.logDebug("Fault document: " + SystemUtils.LINE_SEPARATOR
                + XMLUtils.toString(doc));
        }

        // The key has no id prefix, so it holds the last envelope published in this context.
        operationContext.put("outputSoapEnvelope", doc);
        result.setResultCode("success");
        return result;
    }
    
    public void dispose() {}
}
