/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

public enum ErrorType {
	CONNECTION_REFUSED("Connection refused."),
	CONNECTION_TIMEOUT("Connection timed out."),
	UNEXPECTED_ERROR("Unexpected error.");

	private final String label;

	ErrorType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
