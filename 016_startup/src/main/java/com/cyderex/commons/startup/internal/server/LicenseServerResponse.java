/*
 * Represents a license server reply as a code, seed, expiration date and plugin letters, built
 * only by static factories. getServerResponse unscrambles the reply, splits it on '|' and chooses
 * the code. Replies with four or more fields carry seed, expiration millis and plugins, and are
 * checked against the expected seed and for '6' support. Two-field replies cover expiration with a
 * date and a few fixed error codes. Anything else, including null or unparsable input, becomes
 * NO_SERVER_RESPONSE. getErrorMessage turns the code into user-facing text and adds the date for
 * expired licenses.
 */
package com.cyderex.commons.startup.internal.server;

import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.Engine;
import com.cyderex.commons.startup.internal.helpers.Scrambler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Transaction object that contains the values sent from the Floating licensing
 * server.
 */
class LicenseServerResponse extends ServerResponse {
	/**
	 * Any code string the server sends is kept as it is; codes without an entry in
	 * MSGS_FROM_SERVER fall back to the invalid-response text.
	 */
	public interface RESPONSE_CODES {
		String OK = "OK", NO_SERVER_RESPONSE="NO_SERVER_RESPONSE",
		INVALID_SERIAL="INVALID_SERIAL",INVALID_RESPONSE_FROM_SERVER="INVALID_RESPONSE_FROM_SERVER",
		NO_FREE_SLOT = "NO_FREE_SLOT", OUT_OF_SYNC = "OUT_OF_SYNC",
		INVALID_SEED = "INVALID_SEED", 
		EXPIRED_LICENSE_SERVER = "EXPIRED_LICENSE_SERVER",
		NEED_RECONF_FOR_WR6 = "NEED_RECONF_FOR_WR6",
		INVALID_INSTALLER_SERVER_RESPONSE = "INVALID_INSTALLER_SERVER_RESPONSE"; 
	}
	
	private final static Map<String, String> MSGS_FROM_SERVER  = new HashMap<String, String>();
	static {
		MSGS_FROM_SERVER.put( RESPONSE_CODES.OK,                        "" );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.NO_SERVER_RESPONSE,        "Could not connect to license server." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.OUT_OF_SYNC,        				"The system date on the license server does not match the system date of this workstation." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.INVALID_SERIAL,            "Invalid serial number." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.NO_FREE_SLOT,              "The maximum number of concurrent users has been exceeded." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER,        "Invalid response from server." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.INVALID_SEED,        "Invalid response from server." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.EXPIRED_LICENSE_SERVER,        "Your license has expired" );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.NEED_RECONF_FOR_WR6,        "The current License Server does not support CydeRex version 6." );
		MSGS_FROM_SERVER.put( RESPONSE_CODES.INVALID_INSTALLER_SERVER_RESPONSE,        "Invalid installer." );
		
  }
	
  /**
   * An unexpected first field from the server gets the invalid-response message; INVALID_SEED
   * shares the same text.
   */
  private final static String getMessageAsLabel(final String code){
  	String msg = code!= null?MSGS_FROM_SERVER.get(code):null;
  	if (msg== null){
  		msg = MSGS_FROM_SERVER.get(RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER);
  	}
  	return(msg);
  }
	
	private String seed;
	private Date expirationDate;
	/**
	 * Set once in the constructor and never null, since null becomes an empty string.
	 */
	public  final String plugins;

	private String code;

	/**
	 * Code and seed go through setters that turn null into an empty string, while expirationDate
	 * may stay null.
	 */
	private LicenseServerResponse(final String code,final String seed, final Date expirationDate, final String plugins) {
		setCode(code);
	  setSeed(seed);
	  setExpirationDate(expirationDate);
	  this.plugins = StringUtils.defaultString(plugins,"");
	}
	public final String getCode() {
		return code;
	}

	public final void setCode(final String code) {
		this.code = StringUtils.defaultString(code,"");
	}

	public static final LicenseServerResponse getNeedReconfigurationKeyForWR6(String plugins) {
		return new LicenseServerResponse( RESPONSE_CODES.NEED_RECONF_FOR_WR6,"",null, plugins);
	}
	
	public static final LicenseServerResponse getInvalidInstallerResponse(String plugins) {
		return new LicenseServerResponse( RESPONSE_CODES.INVALID_INSTALLER_SERVER_RESPONSE,"",null, plugins);
	}
	
	public final static LicenseServerResponse getNoResponse() {
		return (new LicenseServerResponse( RESPONSE_CODES.NO_SERVER_RESPONSE,
		    "",
		    null, ""));
	}
	
	/**
	 * Uses the configuration's stored date and plugins; with a null conf both are null, and
	 * plugins then become an empty string.
	 */
	public final static LicenseServerResponse getExpirationResponse(final Configuration conf) {
		return (new LicenseServerResponse( RESPONSE_CODES.EXPIRED_LICENSE_SERVER,
	    "",
	    conf != null? conf.getExpirationDate():null, conf!= null?conf.getPlugins():null) );
	}

	public final static LicenseServerResponse getServerResponse(
	    final String code,final String seed, final Date expirationDate, final String plugins) {
		return (new LicenseServerResponse(code, seed,
		    expirationDate, plugins));
	}
	
	/**
	 * Parses the response from the licensing server.
	 * 
	 * @param criptedResponse
	 *            String that contains the response from the licensing server.
	 * @param expectedSeed
	 *            the seed the response must carry.
	 * @return A new response object with the values from the response string
	 *         specified.
	 */
	public final static LicenseServerResponse
			getServerResponse(final String criptedResponse, final String expectedSeed) {
		String response = null;
		try{
			// If unscrambling throws a RuntimeException, the raw text is parsed instead.
			response = criptedResponse != null? Scrambler.unscramble(criptedResponse): null;
		}
		catch ( RuntimeException e ) {
			response=criptedResponse;
		}
		if (response != null) {
			// StringUtils.split drops empty tokens, so "OK||0|A6" yields three fields, not four,
			// and falls through to NO_SERVER_RESPONSE.
			String[] s = StringUtils.split(response.trim(), "|");
			if (s != null) {
				// A blank reply gives zero fields; no branch below matches it, so it ends as
				// NO_SERVER_RESPONSE.
				String code = RESPONSE_CODES.INVALID_RESPONSE_FROM_SERVER;
				if (s.length > 0){
					code = s[0];
				}
				// A server KO is reported as an expired license.
				if ("KO".equalsIgnoreCase(code)) code = RESPONSE_CODES.EXPIRED_LICENSE_SERVER;
				Date expirationDate = null;
				// Layout is code|seed|expiration millis|plugins; any fields after the fourth are
				// ignored.
				if (s.length >= 4) {
					//NB: PLUGINS SIGNALS CYDEREX VERSION INFO RETURNED, IF DOES NOT MATCH WITH 6, NEED RECONFIGURATION KEY
					String plugins = "";
					plugins = StringUtils.defaultIfEmpty(s[3],"").trim();
					// Plugins "AB6C" contain '6' and continue as "ABC"; plugins "ABC" alone return
					// NEED_RECONF_FOR_WR6 before the seed is checked, discarding the server's
					// code.
					if ( plugins.indexOf('6') < 0 ) { //NO CydeRex 6 support 
						return getNeedReconfigurationKeyForWR6( plugins );
					} else {
						plugins = StringUtils.remove(plugins,'6');
					}
					String seed = StringUtils.defaultIfEmpty(s[1],"").trim();
					// The comparison ignores case. A mismatch overrides whatever code the server
					// sent, even OK, and a null expectedSeed always mismatches.
					if (!seed.equalsIgnoreCase(expectedSeed)) {
						code = RESPONSE_CODES.INVALID_SEED; 
					}
					String d = s[2];
					// "0" means no expiration date; any other value is read as epoch milliseconds,
					// and a value that fails to parse leaves the date null without changing the
					// code.
					if (d!= null && !"0".equals(d)){
						try {
		          expirationDate = new Date(Long.parseLong(d));
	          } catch (Throwable e2) {
	          	//do nothing
			      }
					}
					return getServerResponse(code, seed,
							expirationDate, plugins);
				} else if (s.length==2){ 
					// Only an expiration code carries a date in a two-field reply.
					if (RESPONSE_CODES.EXPIRED_LICENSE_SERVER.equalsIgnoreCase(code)){
						String t= s[1];
						try{
							// Takes the text after the last ':' and parses it as day, full English
							// month name and year joined by hyphens; on a parse failure, control
							// falls through to NO_SERVER_RESPONSE.
							t= t.substring(t.lastIndexOf(':')+1).trim();
							expirationDate = new SimpleDateFormat("dd-MMMM-yyyy",Locale.ENGLISH).parse(t);
							// The seed is not checked on this path; expectedSeed is stored in its
							// place.
							return getServerResponse(code, expectedSeed,	expirationDate, "");
						}catch(Throwable e2){}
					}else{
						// OUT_OF_SYNC is matched case-sensitively, unlike the other two; any other
						// two-field code, including OK, becomes NO_SERVER_RESPONSE.
						if (RESPONSE_CODES.NO_FREE_SLOT.equalsIgnoreCase(code)
							|| 	RESPONSE_CODES.INVALID_SERIAL.equalsIgnoreCase(code)
							||	RESPONSE_CODES.OUT_OF_SYNC.equals(code) )	{
							return getServerResponse(code, expectedSeed,	null, "");
						}
					}
				}
			}
		}
		// Reached for null input, for zero, one or three fields, and for unmatched two-field
		// replies.
		return (LicenseServerResponse.getNoResponse());
  }

	

	public Date getExpirationDate() {
	  return expirationDate;
  }
	public void setExpirationDate(Date expirationDate) {
	  this.expirationDate = expirationDate;
  }
	public String getSeed() {
	  return seed;
  }
	public void setSeed(String seed) {
	  this.seed = StringUtils.defaultString(seed,"");
  }
	public String getPlugins(){
		return(plugins);
	}
	public boolean isOk() {
	  // Case-insensitive, so "ok" counts as success.
	  return(RESPONSE_CODES.OK.equalsIgnoreCase(getCode()));
  }
	
	public String getErrorMessage() {
		String errorMsg = getMessageAsLabel( getCode() );
		// For an expired license with a date, the text becomes "Your license has expired on "
		// followed by the date in Engine.DF's format.
		if ( RESPONSE_CODES.EXPIRED_LICENSE_SERVER.equalsIgnoreCase(getCode())) {
			if ( expirationDate != null)
				errorMsg += " on "+Engine.DF.format( expirationDate );
		}
		return errorMsg;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(">"+getClass().getSimpleName()+".Code.........:'"+getCode()+"'\n");
		sb.append(">"+getClass().getSimpleName()+".Seed.........:'"+seed+"'\n");
		sb.append(">"+getClass().getSimpleName()+".Exp.Date.....:'"+
			(expirationDate!= null? Engine.DF.format(expirationDate):"")+"'\n");
		sb.append(">"+getClass().getSimpleName()+".Plugins......:'"+plugins+"'");
		return sb.toString();
	}
}
