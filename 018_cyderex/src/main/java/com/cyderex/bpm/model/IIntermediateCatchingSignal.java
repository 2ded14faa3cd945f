/*
 * Catching signal event that exposes output couplings, as the catching message event does, while
 * the end signal uses input couplings.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * IntermediateCatchingSignal element of a process model.
 */
public interface IIntermediateCatchingSignal extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingSignal"; //$NON-NLS-1$

	public List<IOutputCoupling> getOutputCouplingList();
}
