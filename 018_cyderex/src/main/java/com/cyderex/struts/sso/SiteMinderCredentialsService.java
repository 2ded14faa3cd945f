/*
 * Reads the SM_USER request header, upper-cases it and strips any domain prefix. The resulting
 * bare name goes to the manager's authentication service for login. The session's user and group
 * context values are read back afterwards, but only for debug logging. Every path returns null.
 */
package com.cyderex.struts.sso;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.log.LogFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class SiteMinderCredentialsService implements RTXCredentialsService {
	
	/**
	 * The logger comes from the rtx LogFactory, not the commons-logging one.
	 */
	private final static Log LOG = LogFactory.getLog(SiteMinderCredentialsService.class);

	@SuppressWarnings("unchecked")
	public Pair getCredentials(Map local, Map session, RTXManager manager)
			throws RTXPermissionException, RTXException {
		HttpServletRequest request = (HttpServletRequest) local
				.get("HTTP_SERVLET_REQUEST");
		String userName = request.getHeader("SM_USER");
		
		if(LOG.isDebugEnabled()) {
			LOG.debug(LogHelper.getQualifier() + "Site Minder User = '" + userName + "'");
		}
		
		// A missing or blank header returns null without any login.
		if(StringUtils.isBlank(userName)) {
			return null;
		}

		// Upper-casing happens before the prefix is stripped, so the login name is always
		// upper-case.
		userName = userName.toUpperCase();
		
		// strip the domain prefix, if any
		if(userName.indexOf('\\') > -1) {
			// Only the first backslash counts, so "a\b\c" gives "B\C". A slash is looked for only
			// when there is no backslash, so "dom/u1" gives "U1".
			userName = userName.substring(userName.indexOf('\\') + 1);
		} else if(userName.indexOf('/') > -1) {
			userName = userName.substring(userName.indexOf('/') + 1);
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug(LogHelper.getQualifier() + "Perform login for userName '" + userName + "'");
		}
		
		manager.getAuthenticationService().performLogin(userName, null, local, session);
		
		if (LOG.isDebugEnabled()) {
			String userOid = BeanHelper.asString(session.get("UserCtxParam"));
			String groupOid = BeanHelper.asString(session.get("GroupCtxParam"));
			
			LOG.debug(LogHelper.getQualifier() + "Retrieved credentials: " + userOid + " : " + groupOid);
		}
		
		// The result is null even after a login.
		return null;
	}

}
