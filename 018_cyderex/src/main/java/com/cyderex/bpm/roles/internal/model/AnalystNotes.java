/*
 * Model element for the analyst notes container. getAnalystNoteList returns its AnalystNote
 * children, and the IAnalystNotes public type maps it to AnalystNotesClipboardHandler.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IAnalystNote;
import com.cyderex.bpm.roles.model.IAnalystNotes;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class AnalystNotes extends BPMRolesElement implements IAnalystNotes {

	/**
	 * Built with "bpmroles" as the second argument, like the other QNAME constants of this model.
	 */
	public static final QName QNAME = getQName("AnalystNotes", "bpmroles");

	private static final Class<IAnalystNotes> PUBLIC_TYPE = IAnalystNotes.class;

	public AnalystNotes(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IAnalystNotes> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IAnalystNote> getAnalystNoteList() {
		return selectElements("AnalystNote", null);
	}

}
