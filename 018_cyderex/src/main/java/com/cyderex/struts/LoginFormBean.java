/*
 * Struts form bean that carries the user name and password a login form posts, through plain
 * getters and setters with no validation or reset of its own.
 */
package com.cyderex.struts;

import org.apache.struts.action.ActionForm;

/**
 * The form of a login page: user name and password.
 */
public class LoginFormBean extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;

	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
