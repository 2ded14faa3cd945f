package com.cyderex.bpm.model;

/**
 * SimpleParameter element of a process model.
 */
public interface ISimpleParameter extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "SimpleParameter"; //$NON-NLS-1$
}
