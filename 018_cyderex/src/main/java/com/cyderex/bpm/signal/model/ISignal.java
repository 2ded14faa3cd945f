package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

/**
 * Signal Interface
 * 
 *
 */
public interface ISignal extends IMFRootElement, IBPMSignalElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Signal"; //$NON-NLS-1$

	/**
	 * ISignal is the only public root type registered for this model.
	 */
	public List<IParameter> getParameterList ();

	public IAnalystNotes getAnalystNotes ();

	public IProjectDocumentation getProjectDocumentation ();

}
