/*
 * Checked exception for unreadable or unwritable roles files and for role or participant lists
 * that belong to another owner.
 */
package com.cyderex.bpm.core.roles;

/**
 * A roles file that cannot be read or written.
 */
public class RolesException extends Exception {

	private static final long serialVersionUID = 1L;

	public RolesException(String message, Throwable cause) {
		super(message, cause);
	}
}
