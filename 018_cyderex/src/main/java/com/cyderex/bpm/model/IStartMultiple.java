package com.cyderex.bpm.model;

/**
 * StartMultiple element of a process model.
 */
public interface IStartMultiple extends IGenericStartEvent {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "StartMultiple"; //$NON-NLS-1$
}
