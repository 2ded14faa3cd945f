package com.cyderex.rtx;

import java.util.Map;

/**
 * Logs a user in.
 */
public interface RTXAuthenticationService {

	/**
	 * Checks the credentials and, when they are right, puts the user and group into the session
	 * context ("UserCtxParam", "GroupCtxParam").
	 *
	 * @param password null to log in without a password check (credentials given by an SSO
	 *            service or a remember-me cookie)
	 * @return null when the login fails, "___nodefault___" when it succeeds and the group has no
	 *         protected module to go to, else the id of the group's module (site view or area)
	 */
	String performLogin(String username, String password, Map operationContext, Map sessionContext)
			throws RTXException;
}
