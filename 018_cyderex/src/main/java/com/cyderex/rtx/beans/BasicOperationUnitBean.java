/*
 * Plain serializable result of an operation unit; the chain reads its result code to choose the
 * next link.
 */
package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * The result of an operation unit: the result code (which picks the outgoing OK/KO link),
 * and the error message and exception of a failure.
 */
public class BasicOperationUnitBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resultCode;

	private String errorMessage;

	/**
	 * The cause of a failure. toString shows only the result code, so neither the exception nor
	 * the error message appears when the bean is printed.
	 */
	private Throwable exception;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String toString() {
		return "[resultCode=" + resultCode + "]";
	}
}
