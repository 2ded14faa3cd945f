/*
 * End event variant that exposes a list of input couplings, as the end message event does.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * EndSignal element of a process model.
 */
public interface IEndSignal extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndSignal"; //$NON-NLS-1$

	public List<IInputCoupling> getInputCouplingList();
}
