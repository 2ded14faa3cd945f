package com.cyderex.bpm.model;

/**
 * Description element of a process model.
 */
public interface IDescription extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Description"; //$NON-NLS-1$
}
