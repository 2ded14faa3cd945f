package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Documentation Interface
 * 
 *
 */
public interface IDocumentation extends IMFElement, ILocalizedComment {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Documentation"; //$NON-NLS-1$
}
