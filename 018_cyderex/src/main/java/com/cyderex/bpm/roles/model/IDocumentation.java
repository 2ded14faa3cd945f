package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * A project documentation.
 */
public interface IDocumentation extends IMFElement, ILocalizedComment {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Documentation"; //$NON-NLS-1$
}
