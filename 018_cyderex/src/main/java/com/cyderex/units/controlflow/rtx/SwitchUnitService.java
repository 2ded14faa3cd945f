/*
 * Reads "<id>.switch" from the operation context as a string and matches it against the
 * descriptor's Case value attributes. A match gives "success.<value>". Anything else gives
 * "success" when DefaultCase is set, and "error" otherwise.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.controlflow.rtx.beans.SwitchUnitBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class SwitchUnitService extends AbstractService implements RTXOperationUnitService {

	private boolean defaultCase;
	
	/**
	 * Case values, collected into a set so duplicate cases collapse.
	 */
	private Set codes;
	
	public SwitchUnitService(String id, RTXManager manager, Element descriptor) {
		super(id, manager, descriptor);
		// Only the exact text "true" in DefaultCase enables the default branch.
		this.defaultCase = "true".equals(descriptor.valueOf("DefaultCase"));
		this.codes = new HashSet();
		for (Iterator it = descriptor.selectNodes("Case").iterator(); it.hasNext(); ) {
			Element element = (Element)it.next();
			codes.add(element.valueOf("@value"));
		}
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		SwitchUnitBean unitBean = new SwitchUnitBean();
		unitBean.setResultCode(defaultCase ? "success" : "error");
		String switchVal = BeanHelper.asString(operationContext.get(new StringBuffer(String.valueOf(getId())).append(".switch").toString()));
		// A null value keeps the default code and leaves the switch field unset. For example, with
		// cases "A" and "B", the value "B" gives "success.B", while "C" gives "success" or
		// "error".
		if (switchVal != null) {
			unitBean.setSwitch(switchVal);
			if (codes.contains(switchVal)) {
				unitBean.setResultCode(new StringBuffer("success.").append(switchVal).toString());
			}
		}
		return unitBean;
	}

	public void dispose() {
	}
}
