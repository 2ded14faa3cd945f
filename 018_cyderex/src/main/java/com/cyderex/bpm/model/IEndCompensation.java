package com.cyderex.bpm.model;

/**
 * EndCompensation element of a process model.
 */
public interface IEndCompensation extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndCompensation"; //$NON-NLS-1$
}
