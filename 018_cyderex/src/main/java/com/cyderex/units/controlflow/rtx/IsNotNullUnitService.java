/*
 * Decides whether the value stored under "<id>.isnotnull" in the operation context counts as
 * present, and returns a bean whose result code is "success" when it does and "error" when it
 * doesn't. The input itself is always put in the bean under "inputValue". An array counts as
 * present when at least one element is non-null. A single value counts as present when it is
 * non-null. When emptyStringAsNull is set, elements or values whose toString() is empty are also
 * treated as absent.
 */
package com.cyderex.units.controlflow.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.dom4j.Element;

public class IsNotNullUnitService extends AbstractService implements RTXOperationUnitService {

	/** When true, empty strings are treated like null values. */
	private boolean emptyStringAsNull;
	
	public IsNotNullUnitService(String id, RTXManager manager, Element descriptor) {
		super(id, manager, descriptor);
		// BooleanUtils.toBoolean accepts only "true", "on" or "yes", ignoring case. A missing
		// attribute reads as an empty string, which gives false.
		this.emptyStringAsNull = BooleanUtils.toBoolean(descriptor.valueOf("Unit/@emptyStringAsNull"));
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();

		// The key is the unit id plus ".isnotnull". For example, id "check1" reads
		// "check1.isnotnull".
		Object input = operationContext.get(new StringBuffer(String.valueOf(getId())).append(".isnotnull").toString());

		if (input instanceof Object[]) {
			if(getLog().isDebugEnabled())
				logDebug(new StringBuffer("Input: ").append(Arrays.asList((Object[])input)).toString());
			Object[] array = (Object[])input;
			
			// The checks run in this order. An empty array or an all-null array fails whatever the
			// flag says, while an array such as {null, ""} fails only when emptyStringAsNull is
			// true.
			if (array.length == 0)
				setResultCode(unitBean, false);
			else if (allNulls(array))
				setResultCode(unitBean, false);
			else if(emptyStringAsNull && allEmptyStringsOrNulls(array))
				setResultCode(unitBean, false);
			else
				setResultCode(unitBean, true);
		}
		else {
			
			// A non-array input, including a collection, is judged as one value.
			if (input == null) {
				
				logDebug("Input: null");
				setResultCode(unitBean, false);
				
			} else if (emptyStringAsNull && "".equals(input.toString())) {
				
				logDebug(new StringBuffer("Input: ").append(input).toString());
				setResultCode(unitBean, false);
				
			} else {
				
				logDebug(new StringBuffer("Input: ").append(input).toString());
				setResultCode(unitBean, true);
				
			}
		}

		unitBean.put("inputValue", input);
		return unitBean;
	}
	
	/**
	 * Returns true for a zero-length array, but execute has already handled that case before
	 * calling it.
	 */
	private boolean allNulls(Object[] array) {
		for (int i=0; i < array.length; i++)
			if (array[i] != null)
				return false;
		
		return true;
	}
	
	/**
	 * An element counts as non-empty when it is non-null and its toString() is not "". A single
	 * such element makes the whole array present.
	 */
	private boolean allEmptyStringsOrNulls(Object[] array) {
		for (int i=0; i < array.length; i++)
			if ((array[i] != null) && (!"".equals(array[i].toString())))
				return false;
		
		return true;
	}
	
	/**
	 * True maps to "success" and false to "error".
	 */
	private void setResultCode(ExtendedOperationUnitBean unitBean, boolean b) {
		unitBean.setResultCode(b ? "success" : "error");
	}

	public void dispose() {
	}
	
}
