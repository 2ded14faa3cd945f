/*
 * Contract for a handler that sends one kind of request to a server: RC is the request code it can
 * build, and SR is the response type that sendRequest returns. It exposes the proxy and
 * proxy-authentication settings, a reset hook and a timeout in milliseconds.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;

import java.util.Random;

public interface IServerHandler<RC, SR extends IServerResponse> {
	static final Random RND = new Random();
	static final String WRCODE = "CydeRex8";

	/** Proxy */
	String getProxyIP();

	int getProxyPort();

	boolean isUseProxy();

	/** Authentication */
	boolean isAuthenticationEnabled();

	String getPasswordAuthenticator();

	String getUsernameAuthenticator();

	/***
	 * Proxy
	 * 
	 * @param proxyIP
	 */
	void setProxyIP(final String proxyIP);

	void setProxyPort(final int proxyPort);

	void setUseProxy(final boolean useProxy);

	/** Authentication */
	void setAuthenticationEnabled(final boolean enabled);

	void setPasswordAuthenticator(final String passwordAuthenticator);

	void setUsernameAuthenticator(final String usernameAuthenticator);

	void reset();

	SR sendRequest(Configuration conf, Object[] datas);

	RC generateRequestCode(Configuration conf, Object[] datas);

	/**
	 * 
	 * @return the timeout in ms
	 */
	int getTimeout();
}
