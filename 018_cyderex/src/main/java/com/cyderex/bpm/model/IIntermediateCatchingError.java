package com.cyderex.bpm.model;

/**
 * IntermediateCatchingError element of a process model.
 */
public interface IIntermediateCatchingError extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingError"; //$NON-NLS-1$
}
