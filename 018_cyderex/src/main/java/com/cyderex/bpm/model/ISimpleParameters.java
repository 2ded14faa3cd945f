/*
 * Declares the simple-parameters group type; its simple parameters are read as a list through
 * getSimpleParameterList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * SimpleParameters element of a process model.
 */
public interface ISimpleParameters extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "SimpleParameters"; //$NON-NLS-1$

	public List<ISimpleParameter> getSimpleParameterList();
}
