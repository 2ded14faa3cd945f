package com.cyderex.bpm.model;

/**
 * EndMultiple element of a process model.
 */
public interface IEndMultiple extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndMultiple"; //$NON-NLS-1$
}
