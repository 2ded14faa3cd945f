package com.cyderex.bpm.model;

/**
 * The intermediate throwing event without trigger.
 */
public interface IIntermediateEvent extends IIntermediateThrowing {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateEvent"; //$NON-NLS-1$
}
