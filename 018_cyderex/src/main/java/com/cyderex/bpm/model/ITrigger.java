package com.cyderex.bpm.model;

/**
 * Trigger element of a process model.
 */
public interface ITrigger extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Trigger"; //$NON-NLS-1$
}
