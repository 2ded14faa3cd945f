/*
 * The outcome of a server request: a result code, a success flag and an error message.
 */
package com.cyderex.commons.startup.internal.server;

public interface IServerResponse {

	public String getCode();

	boolean isOk();

	String getErrorMessage();

}
