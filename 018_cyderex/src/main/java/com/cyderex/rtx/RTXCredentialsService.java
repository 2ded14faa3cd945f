package com.cyderex.rtx;

import java.util.Map;

/**
 * Gives the credentials of the user from outside the application (single sign-on headers).
 */
public interface RTXCredentialsService {

	/**
	 * @return the user name (first) and password (second, null when none is needed), or null
	 *         when the request carries no credentials
	 */
	Pair getCredentials(Map localContext, Map sessionContext, RTXManager manager) throws RTXException;
}
