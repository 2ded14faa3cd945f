/*
 * End event variant that, unlike plain end events, exposes a list of input couplings.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * EndMessage element of a process model.
 */
public interface IEndMessage extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndMessage"; //$NON-NLS-1$

	public List<IInputCoupling> getInputCouplingList();
}
