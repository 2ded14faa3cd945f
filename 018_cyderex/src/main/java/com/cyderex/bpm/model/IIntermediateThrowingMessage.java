/*
 * Throwing message event that exposes input couplings, like the end message, whereas catching
 * message events expose output couplings.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * IntermediateThrowingMessage element of a process model.
 */
public interface IIntermediateThrowingMessage extends IIntermediateThrowing {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateThrowingMessage"; //$NON-NLS-1$

	public List<IInputCoupling> getInputCouplingList();
}
