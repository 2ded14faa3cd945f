package com.cyderex.bpm.signal.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * AnalystNotes Interface
 * 
 *
 */
public interface IAnalystNotes extends IMFElement, IBPMSignalElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AnalystNotes"; //$NON-NLS-1$

	/**
	 * Each entry is an IAnalystNote, which is a localized comment.
	 */
	public List<IAnalystNote> getAnalystNoteList ();

}
