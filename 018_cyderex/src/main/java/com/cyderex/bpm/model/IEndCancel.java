package com.cyderex.bpm.model;

/**
 * EndCancel element of a process model.
 */
public interface IEndCancel extends IGenericEndEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "EndCancel"; //$NON-NLS-1$
}
