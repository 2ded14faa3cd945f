/*
 * Carries two ids besides the message: the protected module that refused access and the page or
 * operation that was asked for. A handler can use them to decide where to send the user after the
 * login.
 */
package com.cyderex.rtx;

/**
 * The user may not reach a protected module (site view or area); the application then asks
 * for a login.
 */
public class RTXPermissionException extends RTXException {

	private static final long serialVersionUID = 1L;

	/**
	 * Both ids are set once in the constructor and never change.
	 */
	private final String moduleId;

	private final String targetId;

	/**
	 * @param moduleId the protected module
	 * @param targetId the page or operation asked for
	 */
	public RTXPermissionException(String message, String moduleId, String targetId) {
		super(message);
		this.moduleId = moduleId;
		this.targetId = targetId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getTargetId() {
		return targetId;
	}
}
