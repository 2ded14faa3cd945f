/*
 * Keeps a long-lived USER_CREDENTIALS cookie in step with the user and group ids held in the
 * session context map. udpateCredentialsCookie reads the ids from that map and writes them as
 * "user|group|MAC", then Base64-encodes and URL-encodes the result. initSessionContext reverses
 * those steps, checks the MAC and puts the ids back into the map. Both sides call sign, which
 * keeps one random key in a servlet context attribute, so a cookie verifies only under the key
 * that signed it.
 */
package com.cyderex.struts;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CookiesHelper {

	private static final String ENCODING = "ISO-8859-1";

	public static void udpateCredentialsCookie(boolean create, HttpServletRequest request, HttpServletResponse response) throws RTXException {
		try {
			Cookie credentialsCookie = getCredentialsCookie(request);
			// With create false, a missing cookie stays missing, and only an existing one is
			// refreshed or expired.
			if (credentialsCookie == null && !create)
				return;
			Pair credentials = getUserCredentials(request);
			if (credentials == null) {
				// expire the existing cookie
				if (credentialsCookie != null) {
					// This content carries no ids. Max age 0 asks the browser to delete the
					// cookie, and the path is set to match the one the cookie was written with.
					String value = "0|0";
					value = new String(Base64.encodeBase64(value.getBytes(ENCODING)), ENCODING);
					value = URLEncoder.encode(value, ENCODING);
					credentialsCookie.setPath(request.getContextPath());
					credentialsCookie.setValue(value);
					credentialsCookie.setMaxAge(0);
					response.addCookie(credentialsCookie);
				}
				return;
			}
			String value = new StringBuffer().append(credentials.first).append("|").append(credentials.second).toString();
			value = value + "|" + sign(value, request.getSession().getServletContext());
			value = new String(Base64.encodeBase64(value.getBytes(ENCODING)), ENCODING);
			value = URLEncoder.encode(value, ENCODING);
			credentialsCookie = new Cookie("USER_CREDENTIALS", value);
			credentialsCookie.setPath(request.getContextPath());
			// One year in seconds: 365 * 24 * 3600 = 31536000.
			credentialsCookie.setMaxAge(365 * 24 * 3600);
			response.addCookie(credentialsCookie);
		} catch (Exception e) {
			new RTXException("Unable to update the credentials cookie", e);
		}
	}

	public static void initSessionContext(HttpServletRequest request, HttpServletResponse response) {
		try {
			Cookie credentialsCookie = getCredentialsCookie(request);
			if (credentialsCookie == null)
				return;
			String value = credentialsCookie.getValue();
			value = URLDecoder.decode(value, ENCODING);
			value = new String(Base64.decodeBase64(value.getBytes(ENCODING)), ENCODING);
			if (StringUtils.isBlank(value))
				return;
			// only a value this application signed is trusted: "user|group|MAC of user|group"
			String signature = StringUtils.substringAfterLast(value, "|");
			// Splitting at the last bar leaves "user|group" to be signed again. A value with no
			// bar yields an empty signature, which cannot match the 64-character MAC, so the
			// method returns here.
			value = StringUtils.substringBeforeLast(value, "|");
			// MessageDigest.isEqual compares the whole arrays rather than stopping at the first
			// differing byte.
			if (!MessageDigest.isEqual(signature.getBytes(ENCODING), sign(value, request.getSession().getServletContext()).getBytes(ENCODING)))
				return;
			String userOid = StringUtils.substringBefore(value, "|");
			String groupOid = StringUtils.substringAfter(value, "|");
			Map sessionContext = (Map)request.getSession().getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			// Without a session context map, nothing is restored.
			if (sessionContext != null) {
				sessionContext.put("UserCtxParam", userOid);
				sessionContext.put("GroupCtxParam", groupOid);
			}
		} catch (Exception e) {
			new RTXException("Unable to init the session context from cookies", e);
		}
	}

	/**
	 * The HMAC of the value, keyed by a random secret made once per application and kept in its context: a cookie
	 * signed before a restart is not trusted after it.
	 */
	private static String sign(String value, ServletContext context) throws Exception {
		byte[] secret;
		// Locking on the class stops two first requests from each storing a different key, which
		// would make cookies signed under the replaced key fail.
		synchronized (CookiesHelper.class) {
			secret = (byte[])context.getAttribute("com.cyderex.struts.CREDENTIALS_SECRET");
			if (secret == null) {
				secret = new byte[32];
				new SecureRandom().nextBytes(secret);
				context.setAttribute("com.cyderex.struts.CREDENTIALS_SECRET", secret);
			}
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		// The 32-byte HMAC-SHA256 becomes 64 hex characters with no bar, so the last-bar split in
		// initSessionContext finds it intact.
		return new String(Hex.encodeHex(mac.doFinal(value.getBytes(ENCODING))));
	}

	private static Cookie getCredentialsCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request has no cookies, and isEmpty treats null and an
		// empty array alike.
		if (!ArrayUtils.isEmpty(cookies)) {
			for (int i=0; i<cookies.length; i++) {
				if ("USER_CREDENTIALS".equals(cookies[i].getName()))
					return cookies[i];
			}
			return null;
		}
		return null;
	}

	private static Pair getUserCredentials(HttpServletRequest request) {
		Map sessionContext = (Map)request.getSession().getAttribute("com.cyderex.struts.SESSION_CONTEXT");
		if (sessionContext == null)
			return null;
		String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		String groupOid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
		// Blank or "0" ids count as no login, so the caller expires the cookie instead of writing
		// one.
		if (StringUtils.isBlank(userOid) || "0".equals(userOid) || StringUtils.isBlank(groupOid) || "0".equals(groupOid))
			return null;
		return new Pair(userOid, groupOid);
	}
}
