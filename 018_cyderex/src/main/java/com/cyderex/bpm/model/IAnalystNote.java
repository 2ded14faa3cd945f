package com.cyderex.bpm.model;

/**
 * AnalystNote element of a process model.
 */
public interface IAnalystNote extends ILocalizedComment {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AnalystNote"; //$NON-NLS-1$
}
