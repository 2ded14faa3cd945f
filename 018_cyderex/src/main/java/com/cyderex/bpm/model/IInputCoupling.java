package com.cyderex.bpm.model;

/**
 * InputCoupling element of a process model.
 */
public interface IInputCoupling extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "InputCoupling"; //$NON-NLS-1$
}
