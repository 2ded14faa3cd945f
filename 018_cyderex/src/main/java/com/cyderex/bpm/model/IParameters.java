/*
 * Declares the parameters container type; each contained parameter is reached through the list
 * from getParameterList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Parameters element of a process model.
 */
public interface IParameters extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Parameters"; //$NON-NLS-1$

	public List<IParameter> getParameterList();
}
