package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.struts.action.ActionMapping;

/**
 * Pluggable request helper. RTXInitPlugIn builds it by reflection from the httpRequestHelperClass
 * property, so an implementation needs a public constructor taking a single ServletContext. The
 * instance is stored in the servlet context under "com.cyderex.struts.HTTP_REQUEST_HELPER". If
 * the property is empty, the plug-in sets no attribute under that key. A missing class, a missing
 * constructor or a constructor that throws becomes a ServletException during plug-in start-up. The
 * methods come in matching pairs that must stay consistent with each other: getCRC with checkCRC,
 * encodeBLOBPath with decodeBLOBPath, escapeValue with unescapeValue, and buildQueryString with
 * the extract methods. Whatever one side writes into a URL or value, the other must read back.
 * unescapeValue returns an array, so one escaped string can hold several values.
 */
public interface HttpRequestHelper {

	/**
	 * Locates the page context for the current request invocation. This map is used to propagate parameters
	 * between link entities.
	 *
	 * @param request the current servlet request
	 *
	 * @return the page context
	 */
	Map locatePageContext(HttpServletRequest request);

	/**
	 * Locates the page context for the session of the current request. This map is used to perform tasks
	 * outside of a web request.
	 *
	 * @param request the current servlet request
	 *
	 * @return the page context
	 */
	Map locateSessionContext(HttpServletRequest request);
	
	/**
	 * Locates the page context for the current session. This map is used to perform tasks outside of
	 * a web request.
	 *
	 * @param session the current servlet session
	 *
	 * @return the page context
	 */
	Map locateSessionContext(HttpSession session);

	/**
	 * Returns the absolute URL context, namely the <code>scheme://host[:port]/app</code> string.
	 * The URL can use either <code>http://</code> or <code>https://</code> as a <code>scheme</code>, depending on the
	 * <code>secure</code> flag.
	 *
	 * @param secure whether to use the HTTPS protocol
	 * @param request the current servlet request
	 *
	 * @return the absolute URL
	 * @throws RTXException if the URL cannot be computed
	 */
	String getAbsoluteURLContext(boolean secure, HttpServletRequest request) throws RTXException;

	/**
	 * Returns the absolute URL context, namely the <code>scheme://host[:port]/app</code> string.
	 * The URL can use either <code>http://</code> or <code>https://</code> as a <code>scheme</code>, depending on the
	 * security settings associated with the invoked page service.
	 *
	 * @param servletContext the servlet context
	 * @param request the current servlet request
	 *
	 * @return the absolute URL
	 * @throws RTXException if the URL cannot be computed
	 */
	String getAbsoluteURLContext(ServletContext servletContext, ServletRequest request)	throws RTXException;

	/**
	 * Builds a standard HTTP-style query string from the provided parameter map; the string
	 * is URL-encoded.
	 *
	 * @param params the parameter map
	 * @param urlEncoder the URL encoder
	 * @param request the current servlet request
	 *
	 * @return the query string
	 * @throws EncoderException if a value cannot be encoded
	 */
	String buildQueryString(Map params, FastURLEncoder urlEncoder, HttpServletRequest request) throws EncoderException;

	/**
	 * Extracts a list of request parameters.
	 *
	 * @param params the set of input parameters
	 * @param request the current servlet request
	 * @param mapping the current action mapping
	 *
	 * @return the parameter map
	 * @throws DecoderException if a value cannot be decoded
	 */
	Map extractParameters(Collection params, HttpServletRequest request, ActionMapping mapping)
		throws DecoderException;

	/**
	 * Extracts all parameters configured for the current Web application (see
	 * global parameters property):
	 * - <code>paramName1: paramValue1;paramName2: paramValue2;...;paramNameN:
	 * paramValueN</code>
	 *
	 * @param request the current servlet request
	 * @param mapping the current action mapping
	 *
	 * @return all parameters configured for the current Web application,
	 * initialized using the values stored as request attributes
	 * or request parameters or literal value
	 * @throws DecoderException if a value cannot be decoded
	 *
	 */
	Map extractGlobalPreservedParameters(HttpServletRequest request, ActionMapping mapping)
		throws DecoderException;

	/**
	 * Extracts the query parameters from the provided
	 * request.
	 *
	 * @param qs the URL query string of the request
	 * @param request the current servlet request
	 *
	 * @return the extracted query parameters
	 * @throws DecoderException if a value cannot be decoded
	 */
	Map extractQueryParameters(String qs, HttpServletRequest request)
		throws DecoderException;

	/**
	 * Extracts a parameter from request maps.
	 *
	 * @param name the parameter name
	 * @param request the current servlet request
	 *
	 * @return the extracted parameter
	 */
	Object extranctParameter(String name, HttpServletRequest request);

	/**
	 * Returns string value of a request attribute or parameter.
	 *
	 * @param request the current servlet request
	 * @param name the attribute or parameter name
	 * @return the parameter value as {@link java.lang.String}
	 */
	String getRequestAttributeOrParameter(HttpServletRequest request, String name);

	/**
	 * Returns the request parameter starting with the given name.
	 *
	 * @param name the prefix of the parameter name
	 * @param request the current servlet request
	 * @return the matching parameter
	 */
	String getParameterStartingWith(String name, HttpServletRequest request);

	/**
	 * Returns the ID of the request link.
	 *
	 * @param request the current servlet request
	 *
	 * @return the link ID
	 */
	String getNavigatedLinkId(HttpServletRequest request);

	/**
	 * Computes the correct start page for the current request (main page or popup window page).
	 * In the case where the request is performed via AJAX, this corresponds to an XML response
	 * associated with a conventional page.
	 *
	 * @param request the current servlet request
	 *
	 * @return the URL of the start page
	 */
	String computeStartPage(HttpServletRequest request);

	/**
	 * Computes the verification code for the given value.
	 */
	String getCRC(String name, HttpServletRequest request) throws WRSecurityException;
	
	/**
	 * Verifies the verification code of the given value.
	 */
	void checkCRC(String value, HttpServletRequest request) throws WRSecurityException;
	
	/**
	 * Encodes the BLOB path obtained from a display operation, so to avoid
	 * the exposition of storage details though URLs.
	 *
	 * @param urlString the BLOB path
	 * @param urlCodec the URL codec
	 *
	 * @return the encoded BLOB path
	 */
	String encodeBLOBPath(String urlString, URLCodec urlCodec);

	/**
	 * Decodes the BLOB path exposed to the presentation tier, to be used
	 * to perform the actual download of the BLOB.
	 *
	 * @param urlString the BLOB path
	 * @param urlCodec the URL codec
	 *
	 * @return the decoded BLOB path
	 */
	String decodeBLOBPath(String urlString , URLCodec urlCodec);
	
	/**
	 * Encodes a parameter with the given {@link FastURLEncoder} instance
	 *
	 * @param value the value to encode
	 * @param encoder the URL encoder
	 * @return the encoded parameter
	 * @throws EncoderException if the value cannot be encoded
	 */
	String encodeValue(Object value, FastURLEncoder encoder) throws EncoderException;
	
	/**
	 * Escapes a value as recognized by {@link com.cyderex.rtx.RTXLinkInfo}
	 * @param value the value to escape
	 * @return the escaped value
	 */
	String escapeValue(Object value);
	
	/**
	 * Unescapes a value as recognized by {@link com.cyderex.rtx.RTXLinkInfo}.
	 * @param value the value to unescape
	 * @return the unescaped values
	 */
	String[] unescapeValue(String value);

	/**
	 * registers virtual files in session for blob encoding
	 * @param file the virtual file
	 * @param session the current servlet session
	 */
	void registerVirtualFile(File file, HttpSession session);

}
