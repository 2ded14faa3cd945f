package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;

import java.util.Random;

import org.eclipse.swt.widgets.Shell;

/**
 * Contract for talking to a remote service: endpoint, proxy and authentication settings, plus
 * building and sending requests. What generateRequestCode returns depends on the implementation,
 * so callers cast to the type their handler produces.
 */
public interface ServerHandler {
	/** The RND. */
	public static final Random RND = new Random();

	/**
	 * A char, so concatenating it below gives WRCODE = "CydeRex6".
	 */
	public static final char WR_NUM = '6';
	/** The product code, built from WR_NUM. */
	public static final String WRCODE = "CydeRex"+WR_NUM;

	public String getIP();

	/**
	 * Gets the port.
	 * 
	 * @return the port
	 */
	public int getPort();

	/**
	 * Gets the protocol.
	 * 
	 * @return the protocol
	 */
	public String getProtocol();

	/**
	 * Gets the web appl name.
	 * 
	 * @return the web appl name
	 */
	public String getWebApplName();

	/**
	 * Gets the page.
	 * 
	 * @return the page
	 */
	public String getPage();

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getURL();

	/**
	 * Gets the proxy ip.
	 * 
	 * @return the proxy ip
	 */
	public String getProxyIP();

	/**
	 * Gets the proxy port.
	 * 
	 * @return the proxy port
	 */
	public int getProxyPort();

	/**
	 * Checks if is use proxy.
	 * 
	 * @return true, if is use proxy
	 */
	public boolean isUseProxy();

	/**
	 * Checks if is authentication enabled.
	 * 
	 * @return true, if is authentication enabled
	 */
	public boolean isAuthenticationEnabled();

	public String getPasswordAuthenticator();

	public String getUsernameAuthenticator();

	public void setIP(String string);

	/**
	 * Sets the port.
	 * 
	 * @param port
	 *            the new port
	 */
	public void setPort(int port);

	/**
	 * Sets the protocol.
	 * 
	 * @param protocol
	 *            the new protocol
	 */
	public void setProtocol(String protocol);

	public void setWebApplName(String webApplName);

	/**
	 * Sets the page.
	 * 
	 * @param page
	 *            the new page
	 */
	public void setPage(String page);

	/**
	 * Sets the proxy ip.
	 * 
	 * @param proxy
	 *            the new proxy ip
	 */
	public void setProxyIP(String proxy);

	/**
	 * Sets the proxy port.
	 * 
	 * @param port
	 *            the new proxy port
	 */
	public void setProxyPort(int port);

	/**
	 * Sets the use proxy.
	 * 
	 * @param use
	 *            the new use proxy
	 */
	public void setUseProxy(boolean use);

	/**
	 * Sets the authentication enabled.
	 * 
	 * @param authentication
	 *            the new authentication enabled
	 */
	public void setAuthenticationEnabled(boolean authentication);

	public void setPasswordAuthenticator(String password);

	public void setUsernameAuthenticator(String username);

	public void updateProperties();

	public void reset();

	/**
	 * Send request.
	 * 
	 * @param conf
	 *            the conf
	 * @param datas
	 *            the datas
	 * @return the server response
	 */
	public ServerResponse sendRequest(Configuration conf, Object[] datas);

	/**
	 * Takes the SWT Shell along with the configuration; an implementation may do nothing here.
	 */
	public void startPingThread(Shell shell, Configuration conf);

	/**
	 * Declared as Object because implementations differ: UpdatePreventingServerHandler returns a
	 * String, while the manual activation page casts the result to String[].
	 */
	public Object generateRequestCode(Configuration conf, Object[] datas);

}
