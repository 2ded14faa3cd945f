package com.cyderex.bpm.model;

/**
 * IntermediateThrowingLink element of a process model.
 */
public interface IIntermediateThrowingLink extends IIntermediateThrowing {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateThrowingLink"; //$NON-NLS-1$
}
