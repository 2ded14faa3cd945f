package com.cyderex.bpm.model;

/**
 * EndError element of a process model.
 */
public interface IEndError extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndError"; //$NON-NLS-1$
}
