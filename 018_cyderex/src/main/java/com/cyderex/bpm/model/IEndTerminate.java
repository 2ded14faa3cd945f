package com.cyderex.bpm.model;

/**
 * EndTerminate element of a process model.
 */
public interface IEndTerminate extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndTerminate"; //$NON-NLS-1$
}
