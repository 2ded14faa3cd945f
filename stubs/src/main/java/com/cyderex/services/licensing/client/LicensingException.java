/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

public class LicensingException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ErrorType errorType;

	public LicensingException(ErrorType errorType) {
		super(errorType.getLabel());
		this.errorType = errorType;
	}

	public String getErrorLabel() {
		return errorType.getLabel();
	}
}
