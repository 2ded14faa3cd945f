/*
 * Stores the session's user and group OIDs in a USER_CREDENTIALS cookie and restores them into a
 * later session. udpateCredentialsCookie writes "userOid|groupOid", Base64- and URL-encoded, for
 * one year, or expires an existing cookie when the session lacks a real user and group.
 * initSessionContext undoes that encoding and copies both values back. Both work on the session
 * attribute "com.cyderex.struts.SESSION_CONTEXT" and its UserCtxParam and GroupCtxParam keys.
 */
package com.cyderex.struts;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class CookiesHelper {

	private static final String ENCODING = "ISO-8859-1";

	/**
	 * With create false, only a cookie the browser already sent is refreshed or expired; with
	 * create true, a new cookie is written whenever the session holds credentials.
	 */
	public static void udpateCredentialsCookie(boolean create, HttpServletRequest request, HttpServletResponse response) throws RTXException {
		try {
			Cookie credentialsCookie = getCredentialsCookie(request);
			if (credentialsCookie == null && !create)
				return;
			Pair credentials = getUserCredentials(request);
			if (credentials == null) {
				// expire the existing cookie
				if (credentialsCookie != null) {
					// The expired value is "0|0", encoded like real credentials (Base64 "MHww"),
					// so a stale read yields user "0" and group "0".
					String value = "0|0";
					value = new String(Base64.encodeBase64(value.getBytes(ENCODING)), ENCODING);
					value = URLEncoder.encode(value, ENCODING);
					// The path must match the one used when the cookie was written, so that a max
					// age of 0 makes the browser delete that cookie.
					credentialsCookie.setPath(request.getContextPath());
					credentialsCookie.setValue(value);
					credentialsCookie.setMaxAge(0);
					response.addCookie(credentialsCookie);
				}
				return;
			}
			String value = new StringBuffer().append(credentials.first).append("|").append(credentials.second).toString();
			value = new String(Base64.encodeBase64(value.getBytes(ENCODING)), ENCODING);
			// URL-encoding escapes Base64 characters such as '+' and '=' in the cookie value.
			value = URLEncoder.encode(value, ENCODING);
			credentialsCookie = new Cookie("USER_CREDENTIALS", value);
			credentialsCookie.setPath(request.getContextPath());
			// 365 * 24 * 3600 = 31536000 seconds, one year.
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
			// The value splits at the first '|', so "42|7" gives user "42" and group "7".
			String userOid = StringUtils.substringBefore(value, "|");
			String groupOid = StringUtils.substringAfter(value, "|");
			// Values are copied only into a session context that already exists; none is created
			// here.
			Map sessionContext = (Map)request.getSession().getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			if (sessionContext != null) {
				sessionContext.put("UserCtxParam", userOid);
				sessionContext.put("GroupCtxParam", groupOid);
			}
		} catch (Exception e) {
			new RTXException("Unable to init the session context from cookies", e);
		}
	}

	/**
	 * Returns the first cookie named USER_CREDENTIALS, or null when the request has no such cookie
	 * or no cookies at all.
	 */
	private static Cookie getCredentialsCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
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
		// A blank or "0" value in either OID counts as no credentials, which makes the caller
		// expire the cookie instead of writing one.
		if (StringUtils.isBlank(userOid) || "0".equals(userOid) || StringUtils.isBlank(groupOid) || "0".equals(groupOid))
			return null;
		return new Pair(userOid, groupOid);
	}
}
