package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.PasswordHelper;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.chain.ChainHelper;
import com.cyderex.struts.security.SecurityInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.log4j.PropertyConfigurator;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
 * Initialization plug-in that provides access to the global CydeRex runtime manager
 * ({@link RTXManager}) and sets up global values for the servlet application.
 *
 * <br/>The configuration parameters (disposition properties) are:
 * <ul>
 * <li>defaultApplicationEncoding</li>
 * <li>defaultServerEncoding</li>
 * <li>useAbsoluteURL</li>
 * <li>useDefaultURLEncoding</li>
 * <li>protectURL</li>
 * <li>protectBLOB</li>
 * <li>digestId</li>
 * <li>digestWithSessionId</li>
 * <li>digestProviderClass</li>
 * <li>digestAlgorithm</li>
 * <li>adminUser</li>
 * <li>adminPassword</li>
 * <li>cryptedPassword</li>
 * <li>pageExtension</li>
 * <li>httpPort</li>
 * <li>httpsPort</li>
 * <li>httpRequestHelperClass</li>
 * <li>serverName</li>
 * <li>contextPath</li>
 * </ul>
 */
public final class RTXInitPlugIn
	implements PlugIn {

	/**
	 * Logger.
	 */
	protected Log log;

	/**
	 * The action servlet which is using this plug-in
	 */
	protected ActionServlet actionServlet;

	/**
	 * The plug-in properties.
	 */
	protected Map properties = new HashMap();

	/**
	 * {@inheritDoc}
	 */
	public final void init(ActionServlet actionServlet,
						   ModuleConfig moduleConfig)
		throws ServletException {
		this.actionServlet = actionServlet;
		ChainHelper.initOperationChains();

		ServletContext servletContext = actionServlet.getServletContext();

		// This must run before the ADMIN_AREA_PASSWORD global property is set below, so that the
		// decrypted value is the one published. Only the exact string "true" enables it.
		if("true".equals(properties.get("cryptedPassword"))) {
			try {
				String adminAreaPassword = PasswordHelper.decrypt((String)properties.get("com.cyderex.struts.ADMIN_AREA_PASSWORD"), null);
				properties.put("com.cyderex.struts.ADMIN_AREA_PASSWORD",adminAreaPassword);
			} catch (RTXException e) {
				// Only the cause is wrapped, so the RTXException itself is not in the chain.
				throw new ServletException(e.getCause());
			}	
		}

		// Set a global property if a non-empty <code>value</code> is
		// obtained from configuration input file (see method definition for
		// details); the <code>defaultValue</code> argument refers to the
		// default value which is obtained if the configuration file does not
		// supply input
		setGlobalProperty("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING", "UTF-8", servletContext);
		setGlobalProperty("com.cyderex.struts.DEFAULT_SERVER_ENCODING", "ISO-8859-1", servletContext);
		// The HTTP and HTTPS ports are kept as Integer objects. Their setters already turn
		// non-numeric input into 80 or 443.
		setGlobalProperty("com.cyderex.struts.HTTP_PORT", new Integer(80), servletContext);
		setGlobalProperty("com.cyderex.struts.HTTPS_PORT", new Integer(443), servletContext);
		// A null default means the attribute is left unset when no value is configured.
		setGlobalProperty("com.cyderex.struts.SERVER_NAME", null, servletContext);
		setGlobalProperty("com.cyderex.struts.CONTEXT_PATH", null, servletContext);
		setGlobalProperty("com.cyderex.struts.USE_ABSOLUTE_URL", Boolean.FALSE, servletContext);
		// Derives the page extension from the Struts servlet mapping: "*.action" gives ".action",
		// and a null or empty mapping gives ".do". This is used only when no pageExtension is
		// configured.
		String strutsPageExt = (String)servletContext.getAttribute("org.apache.struts.action.SERVLET_MAPPING");
		strutsPageExt = StringUtils.removeStart(strutsPageExt, "*");
		strutsPageExt = StringUtils.defaultIfEmpty(strutsPageExt, ".do");
		setGlobalProperty("com.cyderex.struts.URL_EXT_KEY", strutsPageExt, servletContext);
		setGlobalProperty("com.cyderex.struts.ADMIN_AREA_USER", null, servletContext);
		setGlobalProperty("com.cyderex.struts.ADMIN_AREA_PASSWORD", null, servletContext);

		// Choose the encoding for the URL codec
		String urlEncoderName = null;
		// The encodings read here are the servlet-context attributes set just above, so the
		// defaults UTF-8 and ISO-8859-1 apply when nothing is configured. This block must stay
		// after those calls. The flag counts only when it is a Boolean, which is what
		// setUseDefaultURLEncoding stores.
		if (Boolean.TRUE.equals(properties.get("useDefaultURLEncoding"))) {
			urlEncoderName = (String)servletContext.getAttribute(
				"com.cyderex.struts.DEFAULT_SERVER_ENCODING");
		} else {
			urlEncoderName = (String)servletContext.getAttribute(
				"com.cyderex.struts.DEFAULT_APPLICATION_ENCODING");
		}

		// Create the URL encoder instance
		servletContext.setAttribute(
			"com.cyderex.struts.URL_CODEC", new URLCodec(urlEncoderName));

		// Create the HTTP request helper
		Object[] args = new Object[] {servletContext};
		Class[] argClasses = new Class[] {ServletContext.class};
		// Looks up the class name under the attribute key, which is where
		// setHttpRequestHelperClass stores it; the property name only appears in the error
		// message.
		setGlobalInstance("com.cyderex.struts.HTTP_REQUEST_HELPER", "httpRequestHelperClass", args, argClasses, servletContext);

		// Initialize the CydeRex runtime
		WebAppRTXResourceLocator resLocator = new WebAppRTXResourceLocator(servletContext);

		// Get message resources for this Web application
		I18NBundle resourceBundle = (I18NBundle)servletContext.getAttribute("org.apache.struts.action.MESSAGE");

		RTXManager rtxMgr = null;
		try {
			Map applicationContext = ContextFactory.createNewApplicationContext();
			applicationContext.put("SERVLET_CONTEXT", servletContext);
			applicationContext.put("com.cyderex.rtx.localization.BUNDLE", resourceBundle);
			applicationContext.put("webAppName",servletContext.getServletContextName());
			// Any RTXException here aborts plug-in start-up, and none of the later attributes are
			// set.
			rtxMgr = new DefaultRTXManager(applicationContext,resLocator,servletContext.getRealPath("/"));
		} catch (RTXException e) {
			System.err.println("Could not start CydeRex runtime manager");
			e.printStackTrace();
			throw new ServletException("Could not start CydeRex runtime manager", e);
		}
		// Published before initSecurityInfo and initLog so that code running from here on can find
		// the manager in the context.
		servletContext.setAttribute("com.cyderex.struts.RTX", rtxMgr);
		resourceBundle.setRuntimeManager(rtxMgr);
		initSecurityInfo(servletContext);
		// this.log is first assigned inside initLog, so initLog must run before any use of the
		// logger below and in destroy.
		initLog(rtxMgr);
		if (this.log.isDebugEnabled()) {
			// Display configuration parameters
			this.log.debug("Configuration parameters:");
			logGlobalProperty("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING", servletContext);
			logGlobalProperty("com.cyderex.struts.DEFAULT_SERVER_ENCODING", servletContext);
			logGlobalProperty("com.cyderex.struts.SECURITY_INFO", servletContext);
			logGlobalProperty("com.cyderex.struts.HTTP_PORT", servletContext);
			logGlobalProperty("com.cyderex.struts.HTTPS_PORT", servletContext);
			logGlobalProperty("com.cyderex.struts.HTTP_REQUEST_HELPER", servletContext);
			logGlobalProperty("com.cyderex.struts.SERVER_NAME", servletContext);
			logGlobalProperty("com.cyderex.struts.URL_CODEC", servletContext);
			logGlobalProperty("com.cyderex.struts.USE_ABSOLUTE_URL", servletContext);
			logGlobalProperty("com.cyderex.struts.ADMIN_AREA_USER", servletContext);
			logGlobalProperty("com.cyderex.struts.URL_EXT_KEY", servletContext);
		}
		ChainHelper.initRedirect(rtxMgr);
		
		// request log info
		try {
			// Any failure here is swallowed, so reporting the environment can never stop start-up.
			rtxMgr.logEnvironmentInformation();
		} catch (Throwable t) {
			// just ignore
		}
		
	}

	/**
	 * Sets a Web application-scoped global property.
	 *
	 * @param key the property key
	 * @param defaultValue the default value to be used if it is not provided
	 * by from the disposition file
	 * @param servletContext the servlet context
	 */
	protected void setGlobalProperty(
		String key,
		Object defaultValue,
		ServletContext servletContext) {

		// A null value, or one whose string form is empty, counts as not configured and falls back
		// to the default. With a null default the attribute is left untouched.
		Object value = properties.get(key);
		if (!ObjectUtils.toString(value, "").equals("")) {
			servletContext.setAttribute(key, value);
		} else if (defaultValue != null) {
			servletContext.setAttribute(key, defaultValue);
		}
	}

	/**
	 * Sets a Web application-scoped global bean.
	 *
	 * @param key the property key
	 * @param propertyName the name of the property in the configuration input file
	 * @param args the constructor arguments
	 * @param argClasses the constructor argument types
	 * @param servletContext the servlet context
	 */
	protected void setGlobalInstance(String key, String propertyName, Object[] args, Class[] argClasses, ServletContext servletContext)
		throws ServletException {

		Object requestHelper = properties.get(key);
		if (requestHelper == null || requestHelper.equals("")) {
			return;
		}
		try {
			// Any failure, from class lookup to the constructor throwing, is wrapped in one
			// ServletException naming the class and the property.
			Class helperClass = Class.forName(requestHelper.toString());
			Constructor helperConstructor = helperClass.getConstructor(argClasses);
			Object helper = helperConstructor.newInstance(args);
			servletContext.setAttribute(key, helper);
		} catch (Exception e) {
			throw new ServletException("Could not create instance of class '" +
				requestHelper.toString() + "' [property = '" + propertyName + "']", e);
		}
	}

	/**
	 * Logs a global property.
	 *
	 * @param key the property key
	 * @param servletContext the servlet context
	 */
	protected void logGlobalProperty(String key, ServletContext servletContext) {
		// Logs only the last dot segment of the key, e.g. "HTTP_PORT=8080".
		this.log.debug(
			StringUtils.substringAfterLast(key, ".") + '=' + servletContext.getAttribute(
				key));
	}

	/**
	 * Initializes the Web application-scoped security information
	 * ({@link com.cyderex.struts.security.SecurityInfo} bean).
	 *
	 * @param servletContext the servlet context
	 */
	private void initSecurityInfo(ServletContext servletContext)
		throws ServletException {

		// Flags are true only for the exact string "true". Unset string settings reach
		// SecurityInfo as null.
		final boolean protectURL = "true".equals(properties.get("protectURL"));
		final boolean protectBLOB = "true".equals(properties.get("protectBLOB"));
		final String digestId = (String)properties.get("digestId");
		final boolean digestWithSessionId = "true".equals(
			properties.get("digestWithSessionId"));
		final String digestAlgorithm = (String)properties.get("digestAlgorithm");
		final String digestProviderClass = (String)properties.get(
			"digestProviderClass");
		SecurityInfo digestInfo = new SecurityInfo(protectURL,
			protectBLOB,
			digestId,
			digestWithSessionId,
			digestProviderClass,
			digestAlgorithm);
		servletContext.setAttribute("com.cyderex.struts.SECURITY_INFO", digestInfo);
	}

	private void initLog(final RTXManager rtxMgr)
		throws ServletException {

		// The directory is created if missing; a failed mkdirs is not checked here.
		final File logDir = new File(rtxMgr.getLogDirectory());
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		final Properties props = new Properties();
		InputStream is = null;
		try {
			is = rtxMgr.getResourceStream("WEB-INF/conf/StrutsLogConfig.properties");
			// A missing config file is treated like a read error and fails start-up with a
			// ServletException.
			if (is == null) {
				throw new IOException("Could not read file: WEB-INF/conf/StrutsLogConfig.properties");
			}
			props.load(is);
		} catch (IOException ioe) {
			throw new ServletException(ioe);
		} finally {
			IOUtils.closeQuietly(is);
		}
		// Fills the placeholders in every value, e.g. "${logDirectory}/app.log" becomes "<absolute
		// log dir>/app.log". If webAppName is null, StringUtils.replace leaves that placeholder as
		// it is.
		for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			entry.setValue(StringUtils.replace((String) entry.getValue(), "${logDirectory}", logDir.getAbsolutePath()));
			entry.setValue(StringUtils.replace((String) entry.getValue(), "${webAppName}", (String)rtxMgr.getApplicationContext().get("webAppName")));
		}
		// The logger is fetched only after log4j has been configured from these properties.
		PropertyConfigurator.configure(props);
		this.log = LogFactory.getLog(RTXInitPlugIn.class);
		this.log.debug("Log initialized");
	}

	/**
	 * Returns all plug-in properties.
	 *
	 * @return the plug-in properties
	 */
	public Map getProperties() {
		// A read-only view: callers see later changes but cannot make them.
		return MapUtils.unmodifiableMap(this.properties);
	}

	/**
	 * Stops this plug-in.
	 */
	public void destroy() {
		ServletContext context = this.actionServlet.getServletContext();
		RTXManager rtx = (RTXManager)context.getAttribute("com.cyderex.struts.RTX");
		if (rtx != null) {
			// this.log is null if init failed before initLog ran.
			this.log.warn("Stopping CydeRex runtime manager");
			rtx.stop();
		} else {
			this.log.warn(
				"Could not find the CydeRex runtime manager in servlet context");
		}
	}

	/**
	 * Sets the default encoding for the servlet application.
	 *
	 * @param defaultApplicationEncoding the application encoding
	 */
	public void setDefaultApplicationEncoding(String defaultApplicationEncoding) {
		this.properties.put("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING", defaultApplicationEncoding);
	}

	/**
	 * Sets the default encoding for the servlet application server.
	 *
	 * @param defaultServerEncoding the server encoding
	 */
	public void setDefaultServerEncoding(String defaultServerEncoding) {
		this.properties.put("com.cyderex.struts.DEFAULT_SERVER_ENCODING", defaultServerEncoding);
	}

	/**
	 * Sets whether the servlet application requires all URLs to be digested with a verifier
	 * to prevent tampering.
	 *
	 * @param protectURL <code>true</code> if the property is enabled
	 */
	public void setProtectURL(String protectURL) {
		this.properties.put("protectURL", protectURL);
	}

	/**
	 * Sets whether the servlet application requires all BLOB URLs (namely, the URLs for the downloading of
	 * content resources from the model) to be digested with a verifier to prevent tampering.
	 *
	 * @param protectBLOB <code>true</code> if the property is enabled
	 */
	public void setProtectBLOB(String protectBLOB) {
		this.properties.put("protectBLOB", protectBLOB);
	}

	/**
	 * Sets the digest ID used to initialize the verifier for digested, tamper-resistant URLs.
	 *
	 * @param digestId the digest ID
	 */
	public void setDigestId(String digestId) {
		this.properties.put("digestId", digestId);
	}

	/**
	 * Sets whether the verifier for digested, tamper-resistant URLs
	 * should use the session ID.
	 *
	 * @param digestWithSessionId <code>true</code> if requested
	 */
	public void setDigestWithSessionId(String digestWithSessionId) {
		this.properties.put("digestWithSessionId", digestWithSessionId);
	}

	/**
	 * Sets the name of the digest provider class.
	 *
	 * @param digestProviderClass the digest provider class (class name)
	 */
	public void setDigestProviderClass(String digestProviderClass) {
		this.properties.put("digestProviderClass", digestProviderClass);
	}

	/**
	 * Sets the algorithm to be used to generate the digest for protected (tamper-resistant) URLs.
	 *
	 * @param digestAlgorithm the algorithm
	 */
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.properties.put("digestAlgorithm", digestAlgorithm);
	}

	/**
	 * Sets the HTTP port
	 *
	 * @param httpPort the HTTP port
	 */
	public void setHttpPort(String httpPort) {
		// Non-numeric or null input becomes 80.
		this.properties.put("com.cyderex.struts.HTTP_PORT", new Integer(NumberUtils.toInt(httpPort, 80)));
	}

	/**
	 * Sets the HTTPS port
	 *
	 * @param httpsPort the HTTPS port
	 */
	public void setHttpsPort(String httpsPort) {
		// Non-numeric or null input becomes 443.
		this.properties.put("com.cyderex.struts.HTTPS_PORT", new Integer(NumberUtils.toInt(httpsPort, 443)));
	}

	/**
	 * Sets the class of the HTTP request helper to be used to custom operation on HTTP requests.
	 *
	 * @param httpRequestHelperClass the class of the HTTP request helper; must be a class name that allows to instantiate
	 * a class which implements the {@link com.cyderex.struts.HttpRequestHelper} interface
	 *
	 * @see com.cyderex.struts.HttpRequestHelper
	 */
	public void setHttpRequestHelperClass(String httpRequestHelperClass) {
		this.properties.put("com.cyderex.struts.HTTP_REQUEST_HELPER",
			httpRequestHelperClass);
	}

	/**
	 * Sets the server name.
	 *
	 * @param serverName the server name
	 */
	public void setServerName(String serverName) {
		this.properties.put("com.cyderex.struts.SERVER_NAME", serverName);
	}

	/**
	 * Sets the context path.
	 *
	 * @param contextPath the context path
	 */
	public void setContextPath(String contextPath) {
		this.properties.put("com.cyderex.struts.CONTEXT_PATH", contextPath);
	}

	/**
	 * Sets whether the URLs should be absolute or relative.
	 *
	 * @param useAbsoluteURL <code>true</code> if the application should render absolute URLs
	 */
	public void setUseAbsoluteURL(String useAbsoluteURL) {

		// Anything other than "true" in any letter case becomes FALSE.
		properties.put("com.cyderex.struts.USE_ABSOLUTE_URL", Boolean.valueOf(useAbsoluteURL));
	}

	/**
	 * Sets the default URL encode.
	 *
	 * @param useDefaultURLEncoding <code>true</code> if you wish to use the default server
	 * encoding for all URL exposed to the presentation tier; otherwise, the default
	 * application encoding is used
	 */
	public void setUseDefaultURLEncoding(String useDefaultURLEncoding) {
		properties.put(
			"useDefaultURLEncoding",
			Boolean.valueOf(useDefaultURLEncoding));
	}

	/**
	 * Sets the admin user id.
	 *
	 * @param user the user id.
	 */
	public void setAdminUser(String user) {
		this.properties.put("com.cyderex.struts.ADMIN_AREA_USER", user);
	}

	/**
	 * Identify if the password is provided as plain text (default value) or crypted
	 */
	public void setCryptedPassword(String cryptedPassword) {
		// Only the exact string "true" makes init decrypt the admin password.
		this.properties.put("cryptedPassword",cryptedPassword);
	}
	
	/**
	 * Sets the admin password.
	 *
	 * @param password the password.
	 */
	public void setAdminPassword(String password) {
		this.properties.put("com.cyderex.struts.ADMIN_AREA_PASSWORD", password);
	}

	/**
	 * Sets the page extension.
	 *
	 * @param urlExt the page extension.
	 */
	public void setPageExtension(String urlExt) {
		this.properties.put("com.cyderex.struts.URL_EXT_KEY", urlExt);
	}
}
