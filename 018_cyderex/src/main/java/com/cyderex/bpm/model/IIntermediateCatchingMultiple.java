package com.cyderex.bpm.model;

/**
 * IntermediateCatchingMultiple element of a process model.
 */
public interface IIntermediateCatchingMultiple extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingMultiple"; //$NON-NLS-1$
}
