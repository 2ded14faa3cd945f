/*
 * Builds a bean from the descriptor's Parameter children. Each element's text is the output key.
 * The value comes from the element's value attribute when that is non-empty, and otherwise from
 * the operation-context entry of the same name.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ParameterCollectorUnitService extends AbstractService implements RTXOperationUnitService {
	
	private List /* <Element> */ parameters; 
	
	public ParameterCollectorUnitService(String id, RTXManager manager, Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		// Fetched once at construction and reused on every execute.
		this.parameters = DescriptorHelper.getChildren(descriptor, "Parameter", false, this);
	}
	
	public Object execute(Map operationContext, Map sharedContext) throws RTXException {
		ExtendedOperationUnitBean extendedUnitBean = new ExtendedOperationUnitBean();
		Object value;
		for (Iterator it = parameters.iterator(); it.hasNext(); ) {
			Element parameter = (Element)it.next();
			value = parameter.valueOf("@value");
			String name = parameter.getText();
			// A literal value attribute wins. A missing attribute reads as an empty string, so the
			// context value is used, and that may be null.
			if (StringUtils.isEmpty((String) value)) {
				value = operationContext.get(name);
			}
			extendedUnitBean.put(name, value);
			// The string is built only when debug logging is enabled.
			if (getLog().isDebugEnabled()) {
				logDebug(new StringBuffer(String.valueOf(name)).append("=").append(ArrayUtils.toString(BeanHelper.asString(value))).toString());
			}
		}
		return extendedUnitBean;
	}

	public void dispose() {
	}
}
