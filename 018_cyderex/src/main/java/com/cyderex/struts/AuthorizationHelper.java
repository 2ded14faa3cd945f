/*
 * Signs and checks a time-stamped HMAC-SHA1 Authorization header passed between an HTTP client and
 * this web application. The client side builds the header from a user name, the current time and a
 * password. The server side parses the header and rejects timestamps more than fifteen minutes
 * from its own clock. It then finds the user's password in configuration properties or through a
 * Hibernate query, recomputes the HMAC and compares it with the sent one. When the password came
 * from the User entity, it also logs the user into the session context unless that session already
 * holds the same user with a nonzero group.
 */
package com.cyderex.struts;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.hibernate.Query;
import org.hibernate.Session;

public final class AuthorizationHelper {
	
	public static final String HEADER_NAME = "Authorization";
	private static Log log = LogFactory.getLog(AuthorizationHelper.class);

	private static final String SEPARATOR = ":";
	private static final String AUTHORIZATION_PREFIX = "WR:";
	/**
	 * Allowed clock difference between signer and verifier, in either direction: 15 * 60 * 1000 =
	 * 900000 ms.
	 */
	private static final long MAX_TIME_GAP= 15L * 60 * 1000;
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	private static final String CHAR_SET = "UTF-8";

	private AuthorizationHelper() {
	}

	public static void setAuthorization(HttpMethod method, String userName, String password) throws RTXException {
		String authorization = computeAuthorization(userName, password);
		method.setRequestHeader(HEADER_NAME, authorization);
	}

	/** Builds "WR:" + base64(userName_timestamp) + ":" + base64(HMAC of the access key keyed by the password). */
	public static String computeAuthorization(String userName, String password) throws RTXException {
		try {
			// The timestamp follows the last underscore, so user names that contain underscores
			// still parse: "a_b" signed at 1000 gives "a_b_1000", which the verifier splits into
			// "a_b" and 1000.
			String accessKey = new StringBuffer(String.valueOf(userName)).append('_').append(getUTCTime()).toString();
			// The HMAC is taken over the raw access key before it is Base64 encoded, so the
			// verifier must decode the key before recomputing it.
			String hmac = new String(Base64.encodeBase64(calculateHMAC(accessKey, password)), CHAR_SET);
			accessKey = new String(Base64.encodeBase64(accessKey.getBytes(CHAR_SET)), CHAR_SET);
			return new StringBuffer(AUTHORIZATION_PREFIX).append(accessKey).append(SEPARATOR).append(hmac).toString();
		}
		catch (Exception e) {
			// A blank password rejected by calculateHMAC, or any encoding failure, ends up wrapped
			// here.
			throw new RTXException("Failed to generate authorization value", e);
		}
	}

	public static void checkAuthorization(HttpServletRequest request) throws WRSecurityException {
		checkAuthorization(request.getHeader(HEADER_NAME), request);
	}

	/**
	 * Each rejection carries its own code: 001 blank header, 002 wrong prefix, 003 stale or
	 * unparsable timestamp, 004 signature mismatch, 005 any other failure, such as an unknown user
	 * or a decoding error.
	 */
	public static void checkAuthorization(String authorization, HttpServletRequest request) throws WRSecurityException {
		try {
			if (StringUtils.isBlank(authorization))
				throw new WRSecurityException("Invalid authorization[001]");
			if (!authorization.startsWith(AUTHORIZATION_PREFIX))
				throw new WRSecurityException("Invalid authorization[002]");
			authorization = StringUtils.removeStart(authorization, AUTHORIZATION_PREFIX);
			String accessKey = StringUtils.substringBefore(authorization, SEPARATOR);
			accessKey = new String(Base64.decodeBase64(accessKey.getBytes(CHAR_SET)), CHAR_SET);
			String userName = StringUtils.substringBeforeLast(accessKey, "_");
			// A missing or non-numeric timestamp becomes -1, which lies far from the current time,
			// so it fails the gap check with code 003.
			long ts = NumberUtils.toLong(StringUtils.substringAfterLast(accessKey, "_"), -1);
			if (Math.abs(ts - getUTCTime()) > MAX_TIME_GAP)
				throw new WRSecurityException("Invalid authorization[003]");
			ServletContext servletContext = request.getSession().getServletContext();
			Pair pair = getUserOidAndPassword(userName, servletContext);
			String userOid = (String)pair.first;
			String password = (String)pair.second;
			// Everything after the first ':' that follows the prefix is the signature; the
			// standard Base64 alphabet has no ':', so the first separator always splits the key
			// from the signature.
			byte[] hmac = Base64.decodeBase64(StringUtils.substringAfter(authorization, SEPARATOR).getBytes(CHAR_SET));
			// MessageDigest.isEqual checks the whole arrays, and a length mismatch also counts as
			// unequal.
			if (!MessageDigest.isEqual(hmac, calculateHMAC(accessKey, password)))
				throw new WRSecurityException("Invalid authorization[004]");
			// Users whose password came from configuration have a null OID, so they are accepted
			// for this request without a session login.
			if (userOid != null)
				performLogin(userOid, userName, password, request, servletContext);
		} catch (WRSecurityException e) {
			log.error("Error verifying authorization signature", e);
			throw e;
		} catch (Exception e) {
			log.error("Error verifying authorization signature", e);
			throw new WRSecurityException("Invalid authorization[005]");
		}
	}

	/** Looks up the password in the configuration first (no user OID), then in the User entity. */
	private static Pair getUserOidAndPassword(String userName, ServletContext servletContext) throws RTXException {
		RTXManager rtx = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
		// A property named "user." plus the user name, for example "user.admin", takes precedence
		// over the database and yields a null OID.
		String password = (String)rtx.getConfigurationProperties().get(new StringBuffer("user.").append(userName).toString());
		if (!StringUtils.isBlank(password))
			return new Pair(null, password);
		ModelService ms = rtx.getModelService();
		String dbId = ms.getDatabaseId("User");
		String serviceName = new StringBuffer(String.valueOf(dbId)).append(".hibernate").toString();
		HibernateService hbService = (HibernateService)rtx.getService(serviceName, HibernateService.class);
		// An optional "user.query" property replaces the generated HQL; it must select the OID and
		// then the password, and bind the :userName parameter.
		String queryString = (String)rtx.getConfigurationProperties().get("user.query");
		if (StringUtils.isBlank(queryString)) {
			// Builds a query such as "select _u.oid, _u.pwd from User _u where _u.name =
			// :userName" from the model's field and entity names.
			StringBuffer buf = new StringBuffer("select _u.");
			buf.append(new StringBuffer(String.valueOf(ms.getAttributeFieldName("userOID"))).append(", _u.").toString());
			buf.append(ms.getAttributeFieldName("password"));
			buf.append(new StringBuffer(" from ").append(ms.getEntityClassName("User")).append(" _u where _u.").toString());
			buf.append(new StringBuffer(String.valueOf(ms.getAttributeFieldName("userName"))).append(" = :userName").toString());
			queryString = buf.toString();
		}
		Session session = null;
		try {
			session = hbService.getSessionFactory().openSession();
			Query query = session.createQuery(queryString);
			query.setString("userName", userName);
			query.setMaxResults(1);
			String[] row = BeanHelper.asStringArray(query.uniqueResult());
			// The first column of the single result row is taken as the OID and the second as the
			// password.
			return new Pair(row[0], row[1]);
		} finally {
			// Errors while closing are swallowed so they cannot replace the lookup's result or
			// exception.
			try {
				session.close();
			} catch (Exception e) {
			}
		}
	}

	private static void performLogin(String userOid, String userName, String password, HttpServletRequest request, ServletContext servletContext) throws RTXException {
		HttpRequestHelper requestHelper = (HttpRequestHelper)servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		Map sessionContext = requestHelper.locateSessionContext(request);
		String currentUserOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		// Login is skipped only when the session already holds this OID, and neither the OID nor
		// the current group is "0".
		if (userOid.equals(currentUserOid) && !"0".equals(currentUserOid)) {
			String  currentGroup = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
			if (!"0".equals(currentGroup))
				return;
		}
		// Reuses the operation context stored on the request when there is one; otherwise a fresh
		// local context is created.
		Map operationContext = (Map)request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		if (operationContext == null)
			operationContext = ContextFactory.createNewLocalContext();
		RTXManager rtx = (RTXManager)servletContext.getAttribute("com.cyderex.struts.RTX");
		RTXAuthenticationService authenticationService = rtx.getAuthenticationService();
		authenticationService.performLogin(userName, password, operationContext, sessionContext);
	}

	/**
	 * Returns the 20-byte HMAC-SHA1 of data keyed by secretKey, with both encoded as UTF-8; blank
	 * input is rejected before any MAC is set up.
	 */
	private static byte[] calculateHMAC(String data, String secretKey) throws RTXException {
		if (StringUtils.isBlank(data))
			throw new RTXException("Missing mandatory accessKey");
		if (StringUtils.isBlank(secretKey))
			throw new RTXException("Missing mandatory password");
		try {
			SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(CHAR_SET), HMAC_SHA1_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);
			return mac.doFinal(data.getBytes(CHAR_SET));
		} catch (Exception e) {
			throw new RTXException(new StringBuffer("Failed to compute signature: ").append(e.getMessage()).toString(), e);
		}
	}

	/** Current time in milliseconds since the epoch (UTC). */
	private static long getUTCTime() {
		return System.currentTimeMillis();
	}
}
