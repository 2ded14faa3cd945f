/*
 * Catching event whose condition is held in an expression element, reached through getExpression.
 */
package com.cyderex.bpm.model;

/**
 * IntermediateCatchingConditional element of a process model.
 */
public interface IIntermediateCatchingConditional extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingConditional"; //$NON-NLS-1$

	public IExpression getExpression();
}
