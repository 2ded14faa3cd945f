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
	 * Each entry is an IAnalystNote, which is a localized comment.
	 */
	public List<IAnalystNote> getAnalystNoteList ();

}
