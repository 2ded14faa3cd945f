/*
 * Declares the conditional start event type, a generic start event that carries one expression
 * element.
 */
package com.cyderex.bpm.model;

/**
 * StartConditional element of a process model.
 */
public interface IStartConditional extends IGenericStartEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "StartConditional"; //$NON-NLS-1$

	public IExpression getExpression();
}
