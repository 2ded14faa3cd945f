/*
 * Holds the proxy, proxy-authentication and server-address settings that the server handlers
 * share, behind final accessors. The factory fills a new handler from the stored preferences
 * through the setters, and updateProperties writes the proxy settings back, so the settings carry
 * over from one handler to the next. getURL joins the address fields into one URL and toString
 * dumps the proxy settings for debug output. generateRequestCode is left to subclasses that build
 * request codes.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.internal.helpers.PropertyHelper;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractServerHandler<RC, SR extends IServerResponse>
		implements IServerHandler<RC, SR> {
	/**
	 * Five seconds, returned by getTimeout; the usage statistics handler applies it to the socket
	 * read, the connection setup and the connection-manager wait.
	 */
	protected static final int TIMEOUT = 5000;

	private boolean useProxy;
	private String proxyIP;
	private int proxyPort;
	private boolean authenticationEnabled;
	/**
	 * Both credentials start as empty strings rather than null, so a handler whose credentials
	 * were never set still reports empty ones.
	 */
	private String usernameAuthenticator = "";
	private String passwordAuthenticator = "";
	/**
	 * Server address of the former protocol's handlers (ServerHandler): protocol://ip:port/webApplName/page.
	 */
	private String protocol = "http";
	private String ip;
	private int port;
	private String webApplName;
	private String page;

	/**
	 * 
	 * @return the timeout in ms
	 */
	@Override
	public int getTimeout() {
		return TIMEOUT;
	}

	@Override
	public final String getProxyIP() {
		return proxyIP;
	}

	@Override
	public final void setProxyIP(String proxyIP) {
		this.proxyIP = proxyIP;
	}

	@Override
	public final int getProxyPort() {
		return proxyPort;
	}

	@Override
	public final void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	@Override
	public final boolean isUseProxy() {
		return useProxy;
	}

	@Override
	public final void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	@Override
	public final boolean isAuthenticationEnabled() {
		return authenticationEnabled;
	}

	@Override
	public final void setAuthenticationEnabled(boolean authenticationEnabled) {
		this.authenticationEnabled = authenticationEnabled;
	}

	@Override
	public final String getPasswordAuthenticator() {
		return passwordAuthenticator;
	}

	@Override
	public final void setPasswordAuthenticator(String passwordAuthenticator) {
		this.passwordAuthenticator = passwordAuthenticator;
	}

	@Override
	public final String getUsernameAuthenticator() {
		return usernameAuthenticator;
	}

	@Override
	public final void setUsernameAuthenticator(String usernameAuthenticator) {
		this.usernameAuthenticator = usernameAuthenticator;
	}

	public final String getProtocol() {
		return protocol;
	}

	public final void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public final String getIP() {
		return ip;
	}

	public final void setIP(String ip) {
		this.ip = ip;
	}

	public final int getPort() {
		return port;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	public final String getWebApplName() {
		return webApplName;
	}

	public final void setWebApplName(String webApplName) {
		this.webApplName = webApplName;
	}

	public final String getPage() {
		return page;
	}

	public final void setPage(String page) {
		this.page = page;
	}

	/**
	 * The server address as one URL; a blank web application name is left out.
	 */
	public final String getURL() {
		StringBuilder sb = new StringBuilder().append(getProtocol()).append("://").append(getIP()).append(':').append(getPort());
		if (StringUtils.isNotBlank(getWebApplName()))
			sb.append('/').append(getWebApplName());
		return sb.append('/').append(StringUtils.defaultString(getPage())).toString();
	}

	/**
	 * Stores the proxy settings of this handler in the preferences, where the next handlers are
	 * built from.
	 */
	public void updateProperties() {
		PropertyHelper.INSTANCE.setUseProxy(isUseProxy());
		PropertyHelper.INSTANCE.setProxyIP(getProxyIP());
		// The port is stored as text, so 8080 becomes "8080"; the factory parses it back and uses
		// 0 when the text is not a number.
		PropertyHelper.INSTANCE.setProxyPort("" + getProxyPort());
		PropertyHelper.INSTANCE.setUseProxyAuthentication(isAuthenticationEnabled());
		PropertyHelper.INSTANCE.setProxyUsername(getUsernameAuthenticator());
		PropertyHelper.INSTANCE.setProxyPassword(getPasswordAuthenticator());
	}

	/**
	 * Each toString line is prefixed with the concrete class name, for example
	 * UsageStatisticsServerHandler.Proxy.IP.
	 */
	protected final String getNameToString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public RC generateRequestCode(Configuration conf, Object[] datas) {
		// A handler that does not override this throws when asked for a request code; the serial
		// handler does not override it, and the usage statistics handler does.
		throw new UnsupportedOperationException();
	}

	@Override
	public final String toString() {
		// the proxy password is masked so it never reaches the debug output
		String password = getPasswordAuthenticator();
		// A null or empty password prints as empty quotes and any other value as four asterisks,
		// so the output shows only whether a password is set.
		String maskedPassword = (password == null || password.isEmpty()) ? "" : "****";
		return new StringBuilder()
				.append(">").append(getNameToString()).append(".Proxy.UseProxy.......:'")
				.append(isUseProxy()).append("'\n")
				.append(">").append(getNameToString()).append(".Proxy.IP.............:'")
				.append(getProxyIP()).append("'\n")
				.append(">").append(getNameToString()).append(".Proxy.Port...........:'")
				.append(getProxyPort()).append("'\n")
				.append(">").append(getNameToString()).append(".Proxy.Auth.Enabled...:'")
				.append(isAuthenticationEnabled()).append("'\n")
				.append(">").append(getNameToString()).append(".Proxy.Auth.User......:'")
				.append(getUsernameAuthenticator()).append("'\n")
				.append(">").append(getNameToString()).append(".Proxy.Auth.Password..:'")
				.append(maskedPassword).append("'")
				.toString();
	}

}
