/*
 * Catching message event that exposes output couplings, the counterpart of the input couplings on
 * throwing and end message events.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * IntermediateCatchingMessage element of a process model.
 */
public interface IIntermediateCatchingMessage extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingMessage"; //$NON-NLS-1$

	public List<IOutputCoupling> getOutputCouplingList();
}
