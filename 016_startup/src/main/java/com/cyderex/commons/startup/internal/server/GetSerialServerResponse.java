/*
 * Holds the result of a GetSerial call as a code and content pair, created only through static
 * factories because the constructor is private. getServerResponse(String, Configuration) parses
 * the SOAP reply with dom4j and takes the text of the first getSerial element at any depth. It
 * returns OK with that trimmed text, or NO_SERVER_RESPONSE when the reply is null or cannot be
 * parsed. getMessageAsLabel maps codes to user-facing messages, falling back to the
 * invalid-response text for unknown codes.
 */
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
 * Transaction object that contains the values sent from the serial server.
 */
public final class GetSerialServerResponse extends ServerResponse {
	/**
	 * These codes key MSGS_FROM_SERVER; isOk compares against OK without regard to case.
	 */
	public interface RESPONSE_CODES {
		String OK = "OK", NO_SERVER_RESPONSE="NO_SERVER_RESPONSE", INVALID_RESPONSE_FROM_SERVER="INVALID_RESPONSE_FROM_SERVER";
	}
	
	/**
	 * Filled once in the static block and only read after that.
	 */
	private final static Map<String, String> MSGS_FROM_SERVER  = new HashMap<String, String>();
	static {
		MSGS_FROM_SERVER.put( RESPONSE_CODES.OK,                        "" );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.NO_SERVER_RESPONSE,        "Could not connect to server." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER,        "Invalid response from server." );
  }
	
  /**
   * A null or unmapped code, for example "FOO", returns "Invalid response from server."; OK maps
   * to an empty string.
   */
  public final static String getMessageAsLabel(final String code){
  	String msg = code!= null?MSGS_FROM_SERVER.get(code):null;
  	if (msg== null){
  		msg = MSGS_FROM_SERVER.get(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER);
  	}
  	return(msg);
  }
	
	private String content;
	/**
	 * Never null, because setCode replaces null with an empty string; content, by contrast, may be
	 * null.
	 */
	private String code;

	private GetSerialServerResponse(final String code,final String content) {
		setCode(code);
	  setContent(content);
	}
	public final String getCode() {
		return code;
	}

	public final void setCode(final String code) {
		this.code = StringUtils.defaultString(code,"");
	}

	public static final GetSerialServerResponse
        getInvalidResponse() {
		return new GetSerialServerResponse( RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER,"");
	}

	public final static GetSerialServerResponse getNoResponse() {
		return (new GetSerialServerResponse( RESPONSE_CODES.NO_SERVER_RESPONSE,"" ));
	}




	/**
	 * Builds a response with any code and content; content is stored exactly as given, including
	 * null.
	 */
	public final static GetSerialServerResponse getServerResponse(
	    final String code,final String content) {
		return (new GetSerialServerResponse(code, content));
	}
	
	/**
	 * Parses the response from the serial server.
	 * 
	 * @param criptedResponse
	 *            String that contains the response from the serial server.
	 * @return A new response object with the values from the response string
	 *         specified.
	 */
	public final static GetSerialServerResponse
			getServerResponse(final String criptedResponse, final Configuration conf) {
		
		//RECEIVED RESPONSE
		if (criptedResponse != null){
			// extractResponse returns null only when parsing fails. A well-formed reply without a
			// getSerial element yields an empty string, which still becomes OK with empty content.
			String response = extractResponse(criptedResponse);
			if (response != null) {
				response = response.trim();
				return GetSerialServerResponse.getServerResponse(RESPONSE_CODES.OK, response);
			}
		}
		
		// Reached for a null reply or an unparsable one; both are reported as NO_SERVER_RESPONSE,
		// not INVALID_RESPONSE_FROM_SERVER.
		return GetSerialServerResponse.getNoResponse();
  }
	
private static String extractResponse(String input) {
	  InputStream xmlInStream = null;
		try {
			final SAXReader reader = new SAXReader();
			// The entity resolver and both features are set before read, so the parser does not
			// include external general or parameter entities referenced by the reply.
			reader.setEntityResolver(WR4ProjectEntityResolver.INSTANCE);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			xmlInStream = new ByteArrayInputStream(input.getBytes());
			Document doc = reader.read(xmlInStream);
			// The XPath string() of .//getSerial yields the text of the first matching descendant
			// in document order, or an empty string if there is none.
			String result = (String)doc.getRootElement().valueOf("string(.//getSerial)");
			return result;

		} catch (Throwable e) {
			// Any failure here, including a feature the parser rejects, becomes null, which the
			// caller reports as no response.
			return null;
		} finally {
			// Runs on both the success and the failure path; closeQuietly ignores a null stream
			// and any close error.
			IOUtils.closeQuietly(xmlInStream);
		}
  }

	public boolean isOk(){
		// Case-insensitive, so a code of "ok" also counts as success.
		return(RESPONSE_CODES.OK.equalsIgnoreCase(getCode()));
	}
	public String getContent() {
	  return content;
  }
	
	public void setContent(String content) {
	  this.content = content;
  }
	
	/**
	 * Returns an empty string for OK and the fallback invalid-response text for any unknown code.
	 */
	public String getErrorMessage(){
		String errorMsg = getMessageAsLabel( getCode() );
		
		return errorMsg;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(">"+getClass().getSimpleName()+".Code.........:'"+getCode()+"'\n");
		sb.append(">"+getClass().getSimpleName()+".Content......:'"+getContent()+"'\n");

		return sb.toString();
	}

}
