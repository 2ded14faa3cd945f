package com.cyderex.bpm.model;

/**
 * ParallelGateway element of a process model.
 */
public interface IParallelGateway extends IGateway {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ParallelGateway"; //$NON-NLS-1$
}
