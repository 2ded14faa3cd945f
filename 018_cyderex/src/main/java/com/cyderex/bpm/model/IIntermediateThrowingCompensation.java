package com.cyderex.bpm.model;

/**
 * IntermediateThrowingCompensation element of a process model.
 */
public interface IIntermediateThrowingCompensation extends IIntermediateThrowing {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateThrowingCompensation"; //$NON-NLS-1$
}
