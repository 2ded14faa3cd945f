/*
 * Model element for one analyst note, a localized comment. Its public type IAnalystNote is the key
 * BPMRolesElement uses to find AnalystNoteClipboardHandler.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IAnalystNote;

import org.dom4j.Element;
import org.dom4j.QName;

public class AnalystNote extends LocalizedComment implements IAnalystNote {

	public static final QName QNAME = getQName("AnalystNote", "bpmroles");

	private static final Class<IAnalystNote> PUBLIC_TYPE = IAnalystNote.class;

	public AnalystNote(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IAnalystNote> getPublicType() {
		return PUBLIC_TYPE;
	}

}
