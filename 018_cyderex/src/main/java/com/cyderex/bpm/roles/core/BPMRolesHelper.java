/*
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
package com.cyderex.bpm.roles.core;

import com.cyderex.bpm.roles.model.IBPMRolesElement;
import com.cyderex.bpm.roles.model.IRoles;

/**
 * Helpers of the roles model.
 */
public final class BPMRolesHelper {

	private BPMRolesHelper() {
	}

	/**
	 * The path of the element that the roles editor opens: the roles root, whatever the element.
	 */
	public static String getRootXPath(IBPMRolesElement element) {
		// The argument is never read, so null is accepted.
		return "/" + IRoles.QUALIFIED_NAME; //$NON-NLS-1$
	}
}
