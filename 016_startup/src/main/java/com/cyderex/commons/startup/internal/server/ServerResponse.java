package com.cyderex.commons.startup.internal.server;

/**
 * The Class ServerResponse.
 */
public abstract class ServerResponse implements IServerResponse {

	/**
	 * Gets the code.
	 * 
	 * @return the code
	 */
	public abstract String getCode();

	/**
	 * Checks if is ok.
	 * 
	 * @return true, if is ok
	 */
	public abstract boolean isOk();

	/**
	 * Gets the error message.
	 * 
	 * @return the error message
	 */
	public abstract String getErrorMessage();

}
