/*
 * Holds the settings of one HTTP client of a web-service unit; the fields are final and set once
 * in the constructor.
 */
package com.cyderex.rtx.core;

/**
 * The settings of an HTTP client of the web-service units.
 */
public class HttpClientConfiguration {

	/** milliseconds, 0 for none */
	public final int timeout;

	public final boolean secure;

	public final String username;

	public final String password;

	public HttpClientConfiguration(int timeout, boolean secure, String username, String password) {
		this.timeout = timeout;
		this.secure = secure;
		this.username = username;
		this.password = password;
	}
}
