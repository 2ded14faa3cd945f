package com.cyderex.bpm.model;

/**
 * ComplexGateway element of a process model.
 */
public interface IComplexGateway extends IGateway {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ComplexGateway"; //$NON-NLS-1$
}
