/*
 * Navigates from a measurement to its measured element. Both hooks ask
 * MeasurementClipboardHandler.getMeasuredElement: the action is offered only when that returns an
 * element, and the jump target is that element's XPath.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.operations.MeasurementClipboardHandler;
import com.cyderex.bpm.model.IMeasurement;
import com.cyderex.commons.mf.IMFElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Goes from a measurement to the element it measures (the source or target of its sequence flow,
 * as its type says).
 */
public class GoToMeasuredElementAction extends BPMGoToElementAction {

	public GoToMeasuredElementAction(IWorkbenchPart part) {
		super(part);
	}

	public GoToMeasuredElementAction(IWorkbenchPart part, IMFElement element) {
		super(part, element);
	}

	@Override
	protected boolean isAvailable(IMFElement model) {
		return model instanceof IMeasurement && MeasurementClipboardHandler.getMeasuredElement((IMeasurement) model) != null;
	}

	@Override
	protected String computeTargetXPath(IMFElement model) {
		// The instanceof check guards the cast. A non-measurement, and a measurement with no
		// measured element, both yield null.
		if (!(model instanceof IMeasurement)) {
			return null;
		}
		IMFElement measured = MeasurementClipboardHandler.getMeasuredElement((IMeasurement) model);
		return measured != null ? measured.getXPath() : null;
	}
}
