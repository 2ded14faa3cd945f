package com.cyderex.bpm.model;

/**
 * InclusiveGateway element of a process model.
 */
public interface IInclusiveGateway extends IChoiceGateway {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "InclusiveGateway"; //$NON-NLS-1$
}
