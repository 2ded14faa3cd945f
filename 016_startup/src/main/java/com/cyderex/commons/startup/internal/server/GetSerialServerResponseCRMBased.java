/*
 * Carries the result of a serial request: a code, the serial, an error message and an ok flag.
 * Instances come only from the three static factories: one for a received serial, one for a
 * licensing error and one for any other failure.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.services.licensing.client.LicensingException;

import org.apache.commons.lang.StringUtils;

final class GetSerialServerResponseCRMBased extends AbstractServerResponse
		implements IGetSerialServerResponse {
	/**
	 * Returned by every getNoResponse call, so all unexpected failures share this one instance.
	 */
	private static final GetSerialServerResponseCRMBased UNEXPECTED_ERROR = new GetSerialServerResponseCRMBased(
			"UNEXPECTED_ERROR", "", "Unexpected error.", false);

	private final boolean isOk;
	private String fSerial;
	private final String fErrorMessage;
	private String fCode;

	private GetSerialServerResponseCRMBased(String code, String serial, String errorMsg,
			boolean isOk) {
		super();
		// A null code is stored as an empty string, so getCode never returns null.
		this.fCode = StringUtils.defaultString(code, "");
		this.fSerial = serial;
		this.fErrorMessage = errorMsg;
		this.isOk = isOk;
	}

	@Override
	public final String getCode() {
		return fCode;
	}

	public static GetSerialServerResponseCRMBased getLicensingExceptionResponse(
			LicensingException exception) {
		return new GetSerialServerResponseCRMBased(LicensingException.class.getSimpleName(), "",
				exception.getErrorLabel(), false);
	}

	public static final GetSerialServerResponseCRMBased getNoResponse() {
		return UNEXPECTED_ERROR;
	}

	public static final GetSerialServerResponseCRMBased getServerResponse(String serverResponse) {
		// Example: a serial S gives code OK, serial S, an empty error message and isOk true.
		return new GetSerialServerResponseCRMBased("OK", serverResponse, "", true);
	}

	@Override
	public boolean isOk() {
		return isOk;
	}

	@Override
	public String getSerial() {
		return fSerial;
	}

	@Override
	public String getErrorMessage() {
		return fErrorMessage;
	}

	@Override
	public String toString() {
		// Three lines, for the code, the serial and the error message, each prefixed with the
		// class name and ending in a newline.
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder(">")
				.append(getClass().getSimpleName()).append(".Code...................:'")
				.append(fCode).append("'\n").toString());
		sb.append(new StringBuilder(">")
				.append(getClass().getSimpleName()).append(".Serial.................:'")
				.append(fSerial).append("'\n").toString());
		sb.append(new StringBuilder(">")
				.append(getClass().getSimpleName()).append(".ErrorMessage...........:'")
				.append(fErrorMessage).append("'\n").toString());
		return sb.toString();
	}

}
