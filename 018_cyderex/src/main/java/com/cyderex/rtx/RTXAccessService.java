package com.cyderex.rtx;

import java.util.Map;

/**
 * Which group of a user may enter a protected module.
 */
public interface RTXAccessService {

	/**
	 * @return the oid of a group of the user that may enter the module (site view or area), null
	 *         when the user has none
	 */
	String getValidGroupOid(String userOid, String moduleId, Map localContext, Map sessionContext)
			throws RTXException;
}
