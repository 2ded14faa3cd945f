package com.cyderex.bpm.bo.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Groups the analyst notes of one property.
 */
public interface IAnalystNotes extends IMFElement, IBPMBOElement {

	List<IAnalystNote> getAnalystNoteList();
}
