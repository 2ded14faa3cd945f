package com.cyderex.struts.security;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;

public class SecurityHelper {

	private static final Set providerClassNames = new HashSet();
	
	/**
	 * Compute a digest for the message with the sessionId appended, registering the configured provider on first use
	 * @param message
	 * @param sessionId
	 * @param secInfo
	 * @return the digest
	 * @throws Exception
	 */
	public static String digestMessage(String message, String sessionId, SecurityInfo secInfo) throws Exception{
		Provider provider = null;
		if (!providerClassNames.contains(secInfo.digestProviderCLass)) {
			provider = (Provider)Class.forName(secInfo.digestProviderCLass).newInstance();
			Security.addProvider(provider);
			providerClassNames.add(secInfo.digestProviderCLass);
		}
		message += sessionId ;
		MessageDigest digester = MessageDigest.getInstance(secInfo.digestAlgorithm);
		byte[] digest = digester.digest(message.getBytes());

		StringBuffer buf = new StringBuffer(digest.length);
		for (int i=0; i<digest.length; i++) {
			buf.append(String.valueOf(digest[i]));
		}

		return buf.toString();
	}
	
	/**
	 * build a digest, a decimal number, with the HmacSHA256 of the message keyed by the sessionId (the digest id, with
	 * the session id appended if so configured)
	 * @param message
	 * @param sessionId
	 * @return the digest
	 */
	public static String digestMessage(String message, String sessionId) throws Exception {		
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(String.valueOf(sessionId).getBytes(), "HmacSHA256"));
		return new BigInteger(1, mac.doFinal(message.getBytes())).toString();
	}	
	
	public static boolean protectURLs(ServletContext context) {
		SecurityInfo secInfo = (SecurityInfo)context.getAttribute("com.cyderex.struts.SECURITY_INFO");
		if (secInfo == null) {
			return false;
		}
		return secInfo.protectURL;
	}

	public static boolean protectBLOBs(ServletContext context) {
		SecurityInfo secInfo = (SecurityInfo)context.getAttribute("com.cyderex.struts.SECURITY_INFO");
		if (secInfo == null) {
			return false;
		}
		return secInfo.protectBLOB;
	}	
}
