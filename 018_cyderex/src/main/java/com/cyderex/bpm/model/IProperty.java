package com.cyderex.bpm.model;

/**
 * Property element of a process model.
 */
public interface IProperty extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Property"; //$NON-NLS-1$
}
