package com.cyderex.bpm.model;

/**
 * IntermediateCatchingCancel element of a process model.
 */
public interface IIntermediateCatchingCancel extends IIntermediateCatching {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "IntermediateCatchingCancel"; //$NON-NLS-1$
}
