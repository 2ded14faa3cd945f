/*
 * Holds static helpers of the business object model; the only method returns the XPath built from
 * the root's qualified name, "/BusinessObject".
 */
package com.cyderex.bpm.bo.core;

import com.cyderex.bpm.bo.model.IBO;
import com.cyderex.bpm.bo.model.IBPMBOElement;

/**
 * Helpers of the business object model.
 */
public final class BPMBOHelper {

	private BPMBOHelper() {
	}

	/**
	 * The path of the element that the business object editor opens: the business object root,
	 * whatever the element.
	 */
	public static String getRootXPath(IBPMBOElement element) {
		return "/" + IBO.QUALIFIED_NAME; //$NON-NLS-1$
	}
}
