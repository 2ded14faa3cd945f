/*
 * Builds a GetSerial SOAP request from stored credentials and version data, sends it through
 * CommunicatorHelper and turns the reply into a GetSerialServerResponse. configure must run before
 * sendRequest, because generateRequestCode reads only the fields it sets; any field left null is
 * sent as an empty element. sendRequest wraps the body from generateRequestCode in a SOAP
 * envelope, and a failure at any step yields a no-response result instead of an exception. reset
 * and startPingThread do nothing for this handler.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.internal.helpers.CommunicatorHelper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Shell;

public final class GetSerialServerHandler extends AbstractServerHandler implements ServerHandler {

	
	 
	/**
	 * Set only by configure and read only by generateRequestCode.
	 */
	private String username;
	private String password;
	private String version;
	private String buildId;
	/**
	 * Appended to the password before Base64 encoding in encrypt.
	 */
	private static final String SUFFIX = "12";
	
	
	
	public void configure(String username, String password, String version, String buildId) {
	  this.username = username;
	  this.password = password;
	  this.version = version;
	  this.buildId = buildId;
  }

    
    public final void reset() {
	}

	/**
	 * Sends the GetSerial request and processes the response
	 */
	public ServerResponse sendRequest(final Configuration conf,Object[] datas) {
		// Every path assigns a non-null result: either the parsed reply or the no-response object
		// from the catch.
		GetSerialServerResponse response = null;
		String rq;
		
		if( Configuration.DEBUG ) {
			Engine.printOutCommand( getClass().getSimpleName()+".sendRequest", true );
		}
		try {
		  //GENERATE REQUEST
			rq = (String)generateRequestCode(conf,null);
			if( Configuration.DEBUG  ) {
				System.err.println( ">Request............................:'"+rq+"'");
			}
			
			//ADAPT RQ TO SOAP ENVELOPE
			String newRq = getSoapEnvelope(rq);
			//SEND REQUEST AND GET RESPONSE
			Pair<String,Integer> pair = CommunicatorHelper.sendRequest( newRq, this );
			// A null pair gives a null reply string, which getServerResponse maps to
			// NO_SERVER_RESPONSE.
			String r = pair!= null? pair.first: null;
			
			//PROCES RESPONSE
			response = GetSerialServerResponse.getServerResponse( r ,
					conf );
		} catch ( Throwable e ) {
			// Because this catches Throwable, connection, cast and parsing failures all reach the
			// caller as NO_SERVER_RESPONSE, never as an exception.
			response = GetSerialServerResponse.getNoResponse();
		} finally {
			if( Configuration.DEBUG ) {
				System.err.println( response );
			}
		}
		return response;
	}

	/**
	 * Puts the request body inside a SOAP envelope with an empty header and a GetSerial body
	 * element; rq is inserted unchanged, so its values must already be XML-escaped, as
	 * generateRequestCode does.
	 */
	private static String getSoapEnvelope(final String rq) {
	  StringBuffer buf = new StringBuffer();
	  buf.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
	  buf.append("<soapenv:Header/>");
	  buf.append("<soapenv:Body>");
	  buf.append("<GetSerial>");
	  buf.append(rq);
	  buf.append("</GetSerial>");
	  buf.append("</soapenv:Body>");
	  buf.append("</soapenv:Envelope>");
	  
		return buf.toString();
  }

	public final void startPingThread(final Shell shell, final Configuration conf) {
		
		//nothing to do
   }

	/**
	 * Builds the XML body of the GetSerial request from the configured
	 * username, password, edition, version and build id.
	 * 
	 * @return the GetSerial request body
	 */
	public final Object generateRequestCode(Configuration conf, Object[] datas) {
	  // conf and datas are not read; all values come from configure and the plugin edition id.
	  // Each value is defaulted to empty and then XML-escaped, so a null username gives an empty
	  // Username element.
	  StringBuffer buf = new StringBuffer();
	  buf.append("<Username>"+StringEscapeUtils.escapeXml(StringUtils.defaultString(username))+"</Username>");
	  // The password is encoded by encrypt before escaping, so the element carries the Base64
	  // text, or an empty string if encoding failed.
	  buf.append("<Password>"+StringEscapeUtils.escapeXml(encrypt(StringUtils.defaultString(password)))+"</Password>");
	  buf.append("<Edition>"+StringEscapeUtils.escapeXml(WRUIStartupPlugin.EDITION_ID.id)+"</Edition>");
	  buf.append("<Version>"+StringEscapeUtils.escapeXml(StringUtils.defaultString(version))+"</Version>");
	  buf.append("<BuildId>"+StringEscapeUtils.escapeXml(StringUtils.defaultString(buildId))+"</BuildId>");
	  
	  
	  return (buf.toString());
	}
	
	/**
	 * Appends SUFFIX and Base64-encodes the UTF-8 bytes, so "abc" becomes the encoding of "abc12",
	 * which is "YWJjMTI=". Any failure is logged under the plugin id and returns an empty string,
	 * so the request still goes out with an empty password.
	 */
	private static String encrypt(String s) {
		try {
		  String ss = StringUtils.defaultString(s)+SUFFIX;
      String result = new String(Base64.encodeBase64(ss.getBytes("UTF-8")), "UTF-8");
      return result;
    } catch (Throwable exception) {
      WRUIStartupPlugin.logException(
          exception,
          "com.cyderex.commons.startup");
      return "";
    }
    
  }
}
