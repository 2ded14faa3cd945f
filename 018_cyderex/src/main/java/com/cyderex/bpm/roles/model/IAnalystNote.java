package com.cyderex.bpm.roles.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * An analyst note.
 */
public interface IAnalystNote extends IMFElement, ILocalizedComment {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AnalystNote"; //$NON-NLS-1$
}
