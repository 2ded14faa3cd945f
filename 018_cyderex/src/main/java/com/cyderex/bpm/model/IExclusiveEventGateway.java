package com.cyderex.bpm.model;

/**
 * ExclusiveEventGateway element of a process model.
 */
public interface IExclusiveEventGateway extends IGateway {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ExclusiveEventGateway"; //$NON-NLS-1$
}
