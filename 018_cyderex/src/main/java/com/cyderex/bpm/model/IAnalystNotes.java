/*
 * Container for analyst notes; its list returns the note children typed as IAnalystNote, which are
 * localized comments.
 */
package com.cyderex.bpm.model;

import java.util.List;

/**
 * AnalystNotes element of a process model.
 */
public interface IAnalystNotes extends IBPMElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AnalystNotes"; //$NON-NLS-1$

	public List<IAnalystNote> getAnalystNoteList();
}
