/*
 * A server response that also carries the serial returned by a serial request.
 */
package com.cyderex.commons.startup.internal.server;

public interface IGetSerialServerResponse extends IServerResponse {

	String getSerial();
}
