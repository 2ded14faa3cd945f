package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * AnalystNote Interface
 * 
 *
 */
public interface IAnalystNote extends IMFElement, ILocalizedComment {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AnalystNote"; //$NON-NLS-1$
}
