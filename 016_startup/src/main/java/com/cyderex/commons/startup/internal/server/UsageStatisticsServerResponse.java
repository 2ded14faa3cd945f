package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

final class UsageStatisticsServerResponse extends AbstractServerResponse {

	/**
	 * Filled only in the static initializer and only read afterwards.
	 */
	private static final Map<String, String> MSGS_FROM_SERVER = new HashMap<String, String>();
	static {
		// OK must map to "" rather than be left out, or getMessageAsLabel would fall back to the
		// invalid-response message for a successful response.
		MSGS_FROM_SERVER.put(RESPONSE_CODES.OK, "");
		MSGS_FROM_SERVER.put(RESPONSE_CODES.NO_SERVER_RESPONSE, "Could not connect to server.");
		MSGS_FROM_SERVER.put(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER, "Invalid response from server.");
	}

	/**
	 * Maps a server response code to a message for use in UIs. Unknown or null
	 * codes are mapped to the invalid response message.
	 */
	public static final String getMessageAsLabel(final String code) {
		String msg = ((code != null) ? MSGS_FROM_SERVER.get(code) : null);
		if (msg == null) {
			msg = MSGS_FROM_SERVER.get(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER);
		}
		return msg;
	}

	private String content;
	private String code;

	private UsageStatisticsServerResponse(final String code, final String content) {
		super();
		setCode(code);
		setContent(content);
	}

	@Override
	public final String getCode() {
		return code;
	}

	public final void setCode(final String code) {
		// A null code is stored as "", so getCode never returns null, and "" then gets the
		// invalid-response message because it is not a map key.
		this.code = StringUtils.defaultString(code, "");
	}

	/**
	 * Server response hardcoded as an
	 * {@link UsageStatisticsServerResponse.RESPONSE_CODES#INVALID_RESPONSE_FROM_SERVER}
	 * 
	 * @return server response hardcoded as an
	 *         {@link UsageStatisticsServerResponse.RESPONSE_CODES#INVALID_RESPONSE_FROM_SERVER}
	 */
	public static final UsageStatisticsServerResponse getInvalidResponse() {
		return new UsageStatisticsServerResponse(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER, "");
	}

	/**
	 * Server response hardcoded as an
	 * {@link UsageStatisticsServerResponse.RESPONSE_CODES#NO_SERVER_RESPONSE}
	 * 
	 * @return server response hardcoded as an
	 *         {@link UsageStatisticsServerResponse.RESPONSE_CODES#NO_SERVER_RESPONSE}
	 */
	public static final UsageStatisticsServerResponse getNoResponse() {
		return new UsageStatisticsServerResponse(RESPONSE_CODES.NO_SERVER_RESPONSE, "");
	}

	/**
	 * Get server response with the given code and content
	 * 
	 * @param code
	 * @param content
	 * @return server response with the given code and content
	 */
	public static final UsageStatisticsServerResponse getServerResponse(final String code, final String content) {
		return new UsageStatisticsServerResponse(code, content);
	}

	/**
	 * Any non-null response counts as OK; its content is not read.
	 */
	public static final UsageStatisticsServerResponse getServerResponse(final String criptedResponse, final Configuration conf)
			{
		final UsageStatisticsServerResponse result;
		// Any non-null string, even an empty one, yields OK.
		if (criptedResponse != null) {
			result = getServerResponse(RESPONSE_CODES.OK, "");
		} else {
			result = getNoResponse();
		}
		return result;
	}

	/**
	 * Is it a legal response from the server? Server response is OK if: <li>
	 * The {@link #getCode()} equals {@link RESPONSE_CODES#OK}, ignoring case
	 * </li>
	 * 
	 * 
	 * @return true if the server response is legal, false in all other cases
	 */
	@Override
	public boolean isOk() {
		// Case is ignored here but not in the message lookup, so a code of "ok" counts as OK yet
		// reports the invalid-response message.
		return RESPONSE_CODES.OK.equalsIgnoreCase(getCode());
	}

	/**
	 * @return Returns the content.
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            The content to set.
	 */
	public void setContent(final String content) {
		// Content is not defaulted, so it may be null, and toString then prints 'null'.
		this.content = content;
	}

	@Override
	public String getErrorMessage() {
		final String errorMsg = getMessageAsLabel(getCode());
		return errorMsg;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();

		sb.append(">" + getClass().getSimpleName() + ".Code.........:'" + getCode() + "'\n");
		sb.append(">" + getClass().getSimpleName() + ".Content......:'" + getContent() + "'\n");
		return sb.toString();
	}

	/**
	 * Possible server response codes
	 */
	public static interface RESPONSE_CODES {

		/**
		 * The server responded.
		 */
		public static final String OK = "OK";

		/**
		 * The server could not be reached.
		 */
		public static final String NO_SERVER_RESPONSE = "NO_SERVER_RESPONSE";

		/**
		 * Also the message used for any unknown code.
		 */
		public static final String INVALID_RESPONSE_FROM_SERVER = "INVALID_RESPONSE_FROM_SERVER";
	}
}
