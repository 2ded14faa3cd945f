/*
 * Model element for a participant of a role. It exposes single AnalystNotes and
 * ProjectDocumentation children, each selected by name relative to this element and cast to the
 * matching interface.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IProjectDocumentation;

import org.dom4j.Element;
import org.dom4j.QName;

public class Participant extends BPMRolesElement implements IParticipant {

	public static final QName QNAME = getQName("Participant", "bpmroles");

	/**
	 * Returned by getPublicType and used as the registry key, which here selects
	 * ParticipantClipboardHandler.
	 */
	private static final Class<IParticipant> PUBLIC_TYPE = IParticipant.class;

	public Participant(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IParticipant> getPublicType() {
		return PUBLIC_TYPE;
	}

	public IAnalystNotes getAnalystNotes() {
		return (IAnalystNotes) selectSingleElement("AnalystNotes", null);
	}

	public IProjectDocumentation getProjectDocumentation() {
		return (IProjectDocumentation) selectSingleElement("ProjectDocumentation", null);
	}

}
