/*
 * Result bean for a change-group operation, holding the user and group OIDs read from the
 * operation context next to the inherited result code.
 */
package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

public class ChangeGroupUnitBean extends BasicOperationUnitBean {

	private String userOid;
	private String groupOid;

	public String getUserOid() {
		return userOid;
	}

	public void setUserOid(String userOid) {
		this.userOid = userOid;
	}

	public String getGroupOid() {
		return groupOid;
	}

	public void setGroupOid(String groupOid) {
		this.groupOid = groupOid;
	}

}
