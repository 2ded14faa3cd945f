/*
 * Checked exception for business object files, thrown by BOPersister's load and save and by
 * BOHelper's lookups.
 */
package com.cyderex.bpm.core.bo;

/**
 * A business object file that cannot be read or written.
 */
public class BOException extends Exception {

	private static final long serialVersionUID = 1L;

	public BOException(String message, Throwable cause) {
		super(message, cause);
	}
}
