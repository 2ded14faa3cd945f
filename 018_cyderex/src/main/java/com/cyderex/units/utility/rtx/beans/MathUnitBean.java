/*
 * Carries the math unit's computed value, held untyped, next to the inherited operation result
 * fields.
 */
package com.cyderex.units.utility.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

/**
 * Result bean of the math unit: the value of the expression.
 */
public class MathUnitBean extends BasicOperationUnitBean {

	private static final long serialVersionUID = 1L;

	private Object result;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
