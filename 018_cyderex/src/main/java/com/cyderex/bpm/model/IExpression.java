package com.cyderex.bpm.model;

/**
 * Expression element of a process model.
 */
public interface IExpression extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Expression"; //$NON-NLS-1$
}
