package com.cyderex.bpm.model;

/**
 * IntermediateCatchingCompensation element of a process model.
 */
public interface IIntermediateCatchingCompensation extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingCompensation"; //$NON-NLS-1$
}
