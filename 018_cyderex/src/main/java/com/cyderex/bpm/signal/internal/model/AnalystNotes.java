/*
 * Container element for analyst notes, reporting IAnalystNotes as its public type.
 */
package com.cyderex.bpm.signal.internal.model;

import com.cyderex.bpm.signal.model.IAnalystNote;
import com.cyderex.bpm.signal.model.IAnalystNotes;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class AnalystNotes extends BPMSignalElement implements IAnalystNotes {
	public static final QName QNAME = getQName("AnalystNotes", "bpmsignal");
	private static final Class<IAnalystNotes> PUBLIC_TYPE = IAnalystNotes.class;
	
	public AnalystNotes(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IAnalystNotes> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * The child name is relative to this element, so only the notes under this container are
	 * listed.
	 */
	public List<IAnalystNote> getAnalystNoteList() {
		return selectElements("AnalystNote", null);
	}


}
