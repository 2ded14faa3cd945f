package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

/**
 * Parameter Interface
 * 
 *
 */
public interface IParameter extends IMFElement, IBPMSignalElement {

	/**
	 * These are the same two children ISignal exposes, backed by the same implementation classes.
	 */
	public IAnalystNotes getAnalystNotes ();

	public IProjectDocumentation getProjectDocumentation ();

}
