/*
 * Builds handlers preconfigured from the proxy settings held in the PropertyHelper preferences;
 * AbstractServerHandler.updateProperties is what writes those settings. Each getter reads the
 * preferences afresh and returns a new handler, so later preference changes do not alter handlers
 * already handed out.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;

public final class ServerHandlerFactory {

	/**
	 * Read once when the class loads; the MANUAL_ACTIVATION_LOCATION system property, if set,
	 * replaces the built-in default.
	 */
	public static final String MANUAL_ACTIVATION_LOCATION = System.getProperty(
			"MANUAL_ACTIVATION_LOCATION",
			"http://services.example/crm_services/manual-activation.do");

	/**
	 * The body is empty; a call only makes sure the class is loaded.
	 */
	public static void init() {
	}

	public static final IServerHandler<?, ?> getUsageStatisticsServerHandler() {

		final boolean useProxy = PropertyHelper.INSTANCE.isUseProxy();

		final String ip = PropertyHelper.INSTANCE.getProxyIP();
		// The port stays 0 when the stored text is missing or is not a number, for example "" or
		// "abc", because any parse failure is swallowed.
		int port = 0;
		try {
			port = Integer.parseInt(PropertyHelper.INSTANCE.getProxyPort());
		} catch (Throwable e) {
		}

		final boolean useProxyAuthentication = PropertyHelper.INSTANCE.getUseProxyAuthentication();

		final String usernameAuthenticator = PropertyHelper.INSTANCE.getProxyUsername();

		final String passwordAuthenticator = PropertyHelper.INSTANCE.getProxyPassword();

		final UsageStatisticsServerHandler serverHandler = new UsageStatisticsServerHandler();

		serverHandler.setUseProxy(useProxy);
		serverHandler.setProxyIP(ip);
		serverHandler.setProxyPort(port);
		serverHandler.setAuthenticationEnabled(useProxyAuthentication);
		serverHandler.setUsernameAuthenticator(usernameAuthenticator);
		serverHandler.setPasswordAuthenticator(passwordAuthenticator);

		return serverHandler;
	}

	public static final GetSerialServerHandlerCRMBased getGetSerialServerHandlerCRMBased() {

		MFDebugHelper.printOutTraceLine();

		final boolean useProxy = PropertyHelper.INSTANCE.isUseProxy();

		final String ip = PropertyHelper.INSTANCE.getProxyIP();
		// Same fallback to port 0 as in the usage statistics factory method.
		int port = 0;
		try {
			port = Integer.parseInt(PropertyHelper.INSTANCE.getProxyPort());
		} catch (Throwable e) {
		}

		final boolean useProxyAuthentication = PropertyHelper.INSTANCE.getUseProxyAuthentication();

		final String usernameAuthenticator = PropertyHelper.INSTANCE.getProxyUsername();

		final String passwordAuthenticator = PropertyHelper.INSTANCE.getProxyPassword();

		final GetSerialServerHandlerCRMBased serverHandler = new GetSerialServerHandlerCRMBased();
		serverHandler.setUseProxy(useProxy);
		serverHandler.setProxyIP(ip);
		serverHandler.setProxyPort(port);
		serverHandler.setAuthenticationEnabled(useProxyAuthentication);
		serverHandler.setUsernameAuthenticator(usernameAuthenticator);
		serverHandler.setPasswordAuthenticator(passwordAuthenticator);

		return serverHandler;
	}

}
