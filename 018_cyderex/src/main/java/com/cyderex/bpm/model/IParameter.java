/*
 * Declares the parameter element type, which holds a list of case values read through
 * getCaseValueList.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * Parameter element of a process model.
 */
public interface IParameter extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Parameter"; //$NON-NLS-1$

	public List<ICaseValue> getCaseValueList();
}
