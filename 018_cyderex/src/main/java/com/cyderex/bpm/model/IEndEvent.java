package com.cyderex.bpm.model;

/**
 * EndEvent element of a process model.
 */
public interface IEndEvent extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndEvent"; //$NON-NLS-1$
}
