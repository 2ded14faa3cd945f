package com.cyderex.bpm.model;

/**
 * IntermediateThrowingMultiple element of a process model.
 */
public interface IIntermediateThrowingMultiple extends IIntermediateThrowing {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateThrowingMultiple"; //$NON-NLS-1$
}
