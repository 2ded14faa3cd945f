package com.cyderex.bpm.model;

/**
 * Documentation element of a process model.
 */
public interface IDocumentation extends ILocalizedComment {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Documentation"; //$NON-NLS-1$
}
