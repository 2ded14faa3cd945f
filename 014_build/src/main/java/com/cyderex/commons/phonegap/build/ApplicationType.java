package com.cyderex.commons.phonegap.build;

/**
 * The application upload types.
 */
public enum ApplicationType {

	/** The application is loaded starting from a file. */
	FILE("file"),

	/** The application is loaded starting from a URL remote repository. */
	REMOTE_REPOSITORY("remote_repo");

	/** The value to be used for requesting the application build. */
	private final String code;

	/**
	 * Creates the enumeration from the given value.
	 * 
	 * @param code the value to be used as remote code for requesting the
	 *        application build.
	 */
	ApplicationType(final String code) {
		// The code goes on the wire unchanged, so it must match the value the service accepts.
		this.code = code;
	}

	/**
	 * Returns the remote code (to be used for requesting the application build)
	 * for the current application.
	 * 
	 * @return the remote code for the current application.
	 */
	@Override
	public String toString() {
		// PhoneGapBuildClient sends this value as "create_method", so changing it changes the
		// request body.
		return code;
	}
}
