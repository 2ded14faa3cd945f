package com.cyderex.bpm.model;

/**
 * ExclusiveGateway element of a process model.
 */
public interface IExclusiveGateway extends IChoiceGateway {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ExclusiveGateway"; //$NON-NLS-1$
}
