package com.cyderex.bpm.model;

/**
 * CaseValue element of a process model.
 */
public interface ICaseValue extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "CaseValue"; //$NON-NLS-1$
}
