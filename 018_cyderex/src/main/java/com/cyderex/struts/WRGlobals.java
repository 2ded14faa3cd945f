/*
 * Holds shared string constants, mostly attribute names under which objects are stored in servlet
 * scopes, plus a few fixed names, prefixes and one int width. URL fragment handling reads the
 * runtime manager, request helper, URL codec and URL extension from the servlet context through
 * these keys. Whatever code stores those objects must use the same constants, or the lookups
 * return null.
 */
package com.cyderex.struts;

public class WRGlobals {

	public static final String ADMIN_AREA_PASSWORD = "com.cyderex.struts.ADMIN_AREA_PASSWORD";
	public static final String ADMIN_AREA_USER = "com.cyderex.struts.ADMIN_AREA_USER";
	public static final String AJAX_FORWARD_KEY = "com.cyderex.struts.AJAX_FORWARD";
	public static final String REDIRECT_KEY = "com.cyderex.struts.REDIRECT";
	public static final String BUTTON_PREFIX = "button:";
	public static final String BUTTON_OLD_PREFIX = "button#";
	public static final String CREDENTIALS_COOKIE_NAME = "USER_CREDENTIALS";
	public static final String CURRENT_PAGE_ID = "com.cyderex.rtx.CURRENT_PAGE_ID";
	public static final String DATA_KEYWORDS_KEY = "com.cyderex.struts.DATA_KEYWORDS";
	public static final String DEFAULT_APPLICATION_ENCODING_KEY = "com.cyderex.struts.DEFAULT_APPLICATION_ENCODING";
	public static final String DEFAULT_SERVER_ENCODING_KEY = "com.cyderex.struts.DEFAULT_SERVER_ENCODING";
	public static final String DIGEST_PARAM_NAME = "CRC";
	public static final String FAST_URL_ENCODER_KEY = "com.cyderex.struts.FAST_URL_ENCODER";
	public static final String FIELD_LOCALE_SUFFIX = "_locale";
	public static final String FORM_BEAN_SUFFIX = "FormBean";
	public static final String FORWARD_KEY = "com.cyderex.struts.FORWARD";
	public static final String GENERIC_ERROR_FORWARD = "genericError";
	public static final String GENERIC_LOGIN_FORWARD = "genericLogin";
	public static final String HTTP_PORT_KEY = "com.cyderex.struts.HTTP_PORT";
	/**
	 * Servlet context attribute holding the HttpRequestHelper that encodes path values and locates
	 * the session context map during URL fragment processing.
	 */
	public static final String HTTP_REQUEST_HELPER_KEY = "com.cyderex.struts.HTTP_REQUEST_HELPER";
	public static final String HTTPS_PORT_KEY = "com.cyderex.struts.HTTPS_PORT";
	public static final String IN_OPERATION_CHAIN_KEY = "com.cyderex.struts.IN_OPERATION_CHAIN_KEY";
	public static final String LAST_PAGE_KEY = "com.cyderex.struts.LAST_PAGE";
	public static final String LAST_URL_KEY = "lastURL";
	public static final String LOCALE_KEY = "com.cyderex.struts.LOCALE";
	public static final int LOG_ABBREVIATE_WIDTH = 300;
	public static final String MULTI_SESSIONS = "com.cyderex.rtx.MULTI_SESSIONS";
	public static final String MULTI_SESSIONS_LAST_MODIFIED = "com.cyderex.rtx.MULTI_SESSIONS_LAST_MODIFIED";
	public static final String LOGIN_FORWARD_PARAMETER_KEY = "LOGIN_FORWARD_PARAMETER";
	public static final String OPERATION_CONTEXT_KEY = "com.cyderex.struts.OPERATION_CONTEXT";
	public static final String PAGE_CONTEXT_KEY = "com.cyderex.struts.PAGE_CONTEXT";
	public static final String PAGE_ID_KEY = "com.cyderex.struts.PAGE_ID";
	public static final String RESOURCE_SERVLET_PATH_KEY = "RESOURCE_SERVLET_PATH";
	public static final String REST_FAULT_FORWARD = "restFault";
	public static final String REST_MODE_KEY = "com.cyderex.struts.REST_MODE";
	/**
	 * Servlet context attribute holding the RTXManager. When processRequest finds it missing, it
	 * retries in the servlet context of an existing session, without creating a session.
	 */
	public static final String RTX_KEY = "com.cyderex.struts.RTX";
	public static final String SECURITY_INFO_KEY = "com.cyderex.struts.SECURITY_INFO";
	public static final String SERVER_NAME_KEY = "com.cyderex.struts.SERVER_NAME";
	public static final String CONTEXT_PATH_KEY = "com.cyderex.struts.CONTEXT_PATH";
	public static final String SESSION_CONTEXT_KEY = "com.cyderex.struts.SESSION_CONTEXT";
	public static final String SOAP_FAULT_FORWARD = "soapFault";
	public static final String SOAP_MODE_KEY = "com.cyderex.struts.SOAP_MODE";
	/**
	 * Servlet context attribute holding a URLCodec. computePath wraps it in a FastURLEncoder,
	 * while processRequest uses it directly to decode each path fragment.
	 */
	public static final String URL_CODEC_KEY = "com.cyderex.struts.URL_CODEC";
	/**
	 * Servlet context attribute for the extension added to resolved target paths. When it is
	 * missing or empty, fragment processing uses ".do", so a first fragment "home" resolves to
	 * "/home.do".
	 */
	public static final String URL_EXT_KEY = "com.cyderex.struts.URL_EXT_KEY";
	public static final String USE_URL_FRAGMENT_KEY = "com.cyderex.struts.USE_URL_FRAGMENT_KEY";
	public static final String USE_ABSOLUTE_URL_KEY = "com.cyderex.struts.USE_ABSOLUTE_URL";
	public static final String WSDL_ABSOLUTE_CONTEXT_URL_KEY = "com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_URL";
	public static final String WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL_KEY = "com.cyderex.struts.WSDL_ABSOLUTE_CONTEXT_NO_PORT_URL";
	public static final String WSDL_SECURE_ABSOLUTE_CONTEXT_URL_KEY = "com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_URL";
	public static final String WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL_KEY = "com.cyderex.struts.WSDL_SECURE_ABSOLUTE_CONTEXT_NO_PORT_URL";
}
