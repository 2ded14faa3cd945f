package com.cyderex.bpm.model;

/**
 * OutputCoupling element of a process model.
 */
public interface IOutputCoupling extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "OutputCoupling"; //$NON-NLS-1$
}
