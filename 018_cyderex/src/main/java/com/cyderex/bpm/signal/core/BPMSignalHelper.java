/*
 * Holds static helpers for the signal model; the private constructor forbids instances.
 */
package com.cyderex.bpm.signal.core;

import com.cyderex.bpm.signal.model.IBPMSignalElement;
import com.cyderex.bpm.signal.model.ISignal;

/**
 * Helpers of the signal model.
 */
public final class BPMSignalHelper {

	private BPMSignalHelper() {
	}

	/**
	 * The path of the element that the signal editor opens: the signal root, whatever the element.
	 */
	public static String getRootXPath(IBPMSignalElement element) {
		// The element is ignored, so every call returns the same path.
		return "/" + ISignal.QUALIFIED_NAME; //$NON-NLS-1$
	}
}
