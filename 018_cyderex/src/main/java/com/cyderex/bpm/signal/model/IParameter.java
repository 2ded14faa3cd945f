package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Parameter Interface
 * 
 *
 */
public interface IParameter extends IMFElement, IBPMSignalElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Parameter"; //$NON-NLS-1$

	/**
	 * These are the same two children ISignal exposes, backed by the same implementation classes.
	 */
	public IAnalystNotes getAnalystNotes ();

	public IProjectDocumentation getProjectDocumentation ();

}
