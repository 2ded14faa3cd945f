/*
 * Reads the user's distinguished name from the Osso-User-Dn request header, cuts it down to its
 * common name, and hands that name to the manager's authentication service to log in. The
 * session's user and group context values are read back afterwards, but only for debug logging.
 * Every path returns null.
 */
package com.cyderex.struts.sso;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OSSOCredentialsService implements RTXCredentialsService {
	
	private final static Log log = LogFactory.getLog(OSSOCredentialsService.class);

	@SuppressWarnings("unchecked")
	public Pair getCredentials(Map local, Map session, RTXManager manager)
			throws RTXPermissionException, RTXException {
		// The local map must carry the servlet request under this key, or the header lookup fails.
		HttpServletRequest request = (HttpServletRequest) local
				.get("HTTP_SERVLET_REQUEST");
		String userName = request.getHeader("Osso-User-Dn");
		
		if(log.isDebugEnabled()) {
			log.debug(LogHelper.getQualifier() + "OSSO User DN = " + userName);
		}
		
		// A missing or blank header ends here with no login attempt.
		if(StringUtils.isBlank(userName)) {
			return null;
		}
		
		// extract the common name from the distinguished name
		userName = StringUtils.substringAfter(userName, "cn=");
		// "cn=u1,ou=people" becomes "u1,ou=people" and then "u1". The match is case-sensitive, so
		// a DN without a lowercase "cn=" gives an empty name.
		userName = StringUtils.substringBefore(userName, ",").trim();
		
		if (log.isDebugEnabled()) {
			log.debug(LogHelper.getQualifier() + 
				"Performing login for userName " + userName);
		}
		
		// The password argument is null, so only the name is passed.
		manager.getAuthenticationService().performLogin(userName, null, local, session);
		
		if (log.isDebugEnabled()) {
			String userOid = BeanHelper.asString(session.get("UserCtxParam"));
			String groupOid = BeanHelper.asString(session.get("GroupCtxParam"));
			
			log.debug(LogHelper.getQualifier() + 
				"Retrieved credentials: " + userOid + " : " + groupOid);
		}
		
		return null;
	}

}
