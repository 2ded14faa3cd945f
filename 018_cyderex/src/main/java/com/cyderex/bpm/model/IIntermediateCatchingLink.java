package com.cyderex.bpm.model;

/**
 * IntermediateCatchingLink element of a process model.
 */
public interface IIntermediateCatchingLink extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingLink"; //$NON-NLS-1$
}
