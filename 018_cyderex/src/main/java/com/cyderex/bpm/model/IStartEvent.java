package com.cyderex.bpm.model;

/**
 * StartEvent element of a process model.
 */
public interface IStartEvent extends IGenericStartEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "StartEvent"; //$NON-NLS-1$
}
