/*
 * Wraps the AnalystNotes container. getPublicType supplies IAnalystNotes as the clipboard handler
 * key, and getAnalystNoteList returns only its AnalystNote children, not other child elements.
 */
package com.cyderex.bpm.internal.model;

import com.cyderex.bpm.model.IAnalystNote;
import com.cyderex.bpm.model.IAnalystNotes;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * AnalystNotes element (IAnalystNotes).
 */
public class AnalystNotes extends BPMElement implements IAnalystNotes {

	public static final QName QNAME = getQName("AnalystNotes");

	private static final Class<IAnalystNotes> PUBLIC_TYPE = IAnalystNotes.class;

	public AnalystNotes(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAnalystNotes> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IAnalystNote> getAnalystNoteList() {
		return selectElements("AnalystNote");
	}
}
