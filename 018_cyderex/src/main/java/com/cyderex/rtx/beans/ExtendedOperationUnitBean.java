/*
 * Operation result built on a map: the typed accessors read and write the keys "resultCode",
 * "errorMessage" and "exception", and all other keys are free for the unit's output values.
 */
package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * The result of an operation unit with output values: a map from output name to value that
 * also holds "resultCode", "errorMessage" and "exception". It starts as "success".
 */
public class ExtendedOperationUnitBean extends HashMap {

	private static final long serialVersionUID = 1L;

	public ExtendedOperationUnitBean() {
		// With no argument the bean starts as "success", so a unit only has to change the code
		// when it fails.
		this(true);
	}

	/**
	 * @param success gives the result code "success", else "error"
	 */
	public ExtendedOperationUnitBean(boolean success) {
		setResultCode(success ? "success" : "error");
	}

	public String getResultCode() {
		// Casts the stored value: a non-String put under this key through the Map methods throws
		// ClassCastException here.
		return (String) get("resultCode");
	}

	public void setResultCode(String resultCode) {
		put("resultCode", resultCode);
	}

	public String getErrorMessage() {
		return (String) get("errorMessage");
	}

	public void setErrorMessage(String errorMessage) {
		put("errorMessage", errorMessage);
	}

	public Throwable getException() {
		return (Throwable) get("exception");
	}

	public void setException(Throwable exception) {
		put("exception", exception);
	}
}
