package com.cyderex.bpm.model;

/**
 * StartMessage element of a process model.
 */
public interface IStartMessage extends IGenericStartEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "StartMessage"; //$NON-NLS-1$
}
