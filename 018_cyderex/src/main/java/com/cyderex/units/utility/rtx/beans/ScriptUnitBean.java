/*
 * Carries whatever the script unit's script produced, held untyped so that a single value and a
 * map of named outputs fit the same field.
 */
package com.cyderex.units.utility.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

/**
 * Result bean of the script unit: what the script returned (a value or a map of outputs).
 */
public class ScriptUnitBean extends BasicOperationUnitBean {

	private static final long serialVersionUID = 1L;

	private Object result;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
