/*
 * Declares the signal start event type, a generic start event exposing its output couplings as a
 * list.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * StartSignal element of a process model.
 */
public interface IStartSignal extends IGenericStartEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "StartSignal"; //$NON-NLS-1$

	public List<IOutputCoupling> getOutputCouplingList();
}
