package com.cyderex.bpm.model;

/**
 * PropertyParameter element of a process model.
 */
public interface IPropertyParameter extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "PropertyParameter"; //$NON-NLS-1$
}
