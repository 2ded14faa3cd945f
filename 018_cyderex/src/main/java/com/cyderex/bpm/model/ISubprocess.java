/*
 * Declares the subprocess type, an abstract task that carries input couplings, output couplings
 * and one expression element.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Subprocess element of a process model.
 */
public interface ISubprocess extends IAbstractTask {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Subprocess"; //$NON-NLS-1$

	public List<IInputCoupling> getInputCouplingList();

	public List<IOutputCoupling> getOutputCouplingList();

	public IExpression getExpression();
}
