package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.commons.wizards.WR4ProjectEntityResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * The Class UpdatePreventingServerResponse.
 */
public final class UpdatePreventingServerResponse extends ServerResponse {

	/** The MSGS_FROM_SERVER. */
	private static final Map<String,String> MSGS_FROM_SERVER = new HashMap<String,String>();
	static {
		// A definite true or false answer maps to an empty message, so getErrorMessage returns ""
		// for both.
		MSGS_FROM_SERVER.put(RESPONSE_CODES.RESULT_TRUE,"");
		MSGS_FROM_SERVER.put(RESPONSE_CODES.RESULT_FALSE,"");
		MSGS_FROM_SERVER.put(RESPONSE_CODES.NO_SERVER_RESPONSE,
				"Could not connect to server.");
		MSGS_FROM_SERVER.put(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER,
				"Invalid response from server.");
	}

	/**
	 * Gets the message as label.
	 * 
	 * @param code
	 *            the code
	 * @return the message as label
	 */
	public final static String getMessageAsLabel(String code) {
		// A null or unmapped code falls back to the invalid-response text, so this method never
		// returns null.
		String msg = code !=null? MSGS_FROM_SERVER.get(code):null;
		if (msg == null) {
			msg = MSGS_FROM_SERVER.get(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER);
		}
		return msg;
	}

	/**
	 * Instantiates a new server response.
	 * 
	 * @param code
	 *            the code
	 * @param content
	 *            the content
	 */
	private UpdatePreventingServerResponse(String code, String content) {
		// setCode turns a null code into "", so getCode never returns null.
		this.setCode(code);
		this.setContent(content);
	}

	/** The code. */
	private String code;

	/**
	 * Gets the code.
	 * 
	 * @return the code
	 */
	public final String getCode() {
		return this.code;
	}

	/**
	 * Sets the code.
	 * 
	 * @param code
	 *            the new code
	 */
	public final void setCode(String code) {
		this.code = StringUtils.defaultString(code,"");
	}

	/**
	 * Gets the invalid response.
	 * 
	 * @param content
	 *            the content
	 * @return the invalid response
	 */
	public final static UpdatePreventingServerResponse getInvalidResponse(String content) {
		return new UpdatePreventingServerResponse(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER, content);
	}

	/**
	 * Gets the no response.
	 * 
	 * @return the no response
	 */
	public final static UpdatePreventingServerResponse getNoResponse() {
		return new UpdatePreventingServerResponse(RESPONSE_CODES.NO_SERVER_RESPONSE, "");
	}

	/**
	 * Gets the server response.
	 * 
	 * @param code
	 *            the code
	 * @param content
	 *            the content
	 * @return the server response
	 */
	public final static UpdatePreventingServerResponse getServerResponse(String code, String content) {
		return new UpdatePreventingServerResponse(code, content);
	}

	/**
	 * Gets the server response.
	 * 
	 * @param criptedResponse
	 *            the cripted response
	 * @param conf
	 *            the conf
	 * @return the server response
	 */
	public final static UpdatePreventingServerResponse getServerResponse(String criptedResponse, Configuration conf) {
		if (criptedResponse != null) {
			// extractResponse yields null on any parse failure or a missing element, and trim
			// keeps null. Example: " TRUE " becomes "TRUE", which gives RESULT_TRUE.
			String response = StringUtils.trim(extractResponse(criptedResponse));

			if ("true".equalsIgnoreCase(response)) {
				return getServerResponse(RESPONSE_CODES.RESULT_TRUE, response);
			}
			if ("false".equalsIgnoreCase(response)) {
				return getServerResponse(RESPONSE_CODES.RESULT_FALSE, response);
			}
			// Any other text, including "", is INVALID_RESPONSE_FROM_SERVER with the text kept as
			// content. A null here falls through to NO_SERVER_RESPONSE.
			if (response != null) {
				return getInvalidResponse(response);
			}
		}
		return getNoResponse();
	}

	private static String extractResponse(String input) {
		InputStream xmlInStream = null;
		try {
			SAXReader reader = new SAXReader();
			// External entities are not fetched; other entity references go through
			// WR4ProjectEntityResolver.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
			// getBytes() uses the platform default charset.
			xmlInStream = new ByteArrayInputStream(input.getBytes());
			Document doc = reader.read(xmlInStream);
			// Finds the first canUpdate element at any depth (lowercase c, unlike the CanUpdate
			// request element). If none exists, the NullPointerException is caught and null is
			// returned.
			return doc.getRootElement().selectSingleNode(".//canUpdate").valueOf(".");
		} catch (Throwable e) {
			return null;
		}finally{
			IOUtils.closeQuietly(xmlInStream);
		}
	}
	
	public boolean isOk() {
		// Only RESULT_TRUE counts as ok; RESULT_FALSE is a valid answer but still not ok.
		return RESPONSE_CODES.RESULT_TRUE.equalsIgnoreCase(this.getCode());
	}

	/** The content. */
	private String content;

	/**
	 * Gets the content.
	 * 
	 * @return the content
	 */
	public String getContent() {
		return this.content;
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            the new content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String getErrorMessage() {
		String errorMsg = getMessageAsLabel(this.getCode());
		return errorMsg;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(">" + this.getClass().getSimpleName() + ".Code.........:'" + this.getCode() + "'\n");
		sb.append(">" + this.getClass().getSimpleName() + ".Content......:'" + this.getContent() + "'\n");
		return sb.toString();
	}

	/**
	 * The response codes.
	 */
	public static interface RESPONSE_CODES {
		/**
		 * These names are the code values themselves, not text sent by the server.
		 */
		public static final String RESULT_TRUE = "RESULT_TRUE";
		public static final String RESULT_FALSE = "RESULT_FALSE";
		public static final String NO_SERVER_RESPONSE = "NO_SERVER_RESPONSE";
		public static final String INVALID_RESPONSE_FROM_SERVER = "INVALID_RESPONSE_FROM_SERVER";
	}

}
