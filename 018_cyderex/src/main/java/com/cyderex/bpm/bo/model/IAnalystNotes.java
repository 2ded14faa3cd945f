package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Groups the analyst notes of one property.
 */
public interface IAnalystNotes extends IMFElement, IBPMBOElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "AnalystNotes"; //$NON-NLS-1$

	List<IAnalystNote> getAnalystNoteList();
}
