/*
 * Declares the intermediate signal-throwing element type; its input couplings come back as a list
 * from getInputCouplingList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * IntermediateThrowingSignal element of a process model.
 */
public interface IIntermediateThrowingSignal extends IIntermediateThrowing {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateThrowingSignal"; //$NON-NLS-1$

	public List<IInputCoupling> getInputCouplingList();
}
