/*
 * Adds the username and password as entered to the operation unit result, so a login result
 * carries the credentials it was tried with, stored unchanged.
 */
package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

/**
 * Result bean of the login unit: the result code and the credentials as given.
 */
public class LoginUnitBean extends BasicOperationUnitBean {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
