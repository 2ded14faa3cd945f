/*
 * Model element for a role, the child type that Roles accepts. It lists its Participant children
 * and offers the same single AnalystNotes and ProjectDocumentation accessors as Participant. Its
 * public type IRole selects RoleClipboardHandler.
 */
package com.cyderex.bpm.roles.internal.model;

import com.cyderex.bpm.roles.model.IAnalystNotes;
import com.cyderex.bpm.roles.model.IParticipant;
import com.cyderex.bpm.roles.model.IProjectDocumentation;
import com.cyderex.bpm.roles.model.IRole;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class Role extends BPMRolesElement implements IRole {

	public static final QName QNAME = getQName("Role", "bpmroles");

	private static final Class<IRole> PUBLIC_TYPE = IRole.class;

	public Role(Element elem, String modelId) {
		super(elem, modelId);
	}

	@Override
	public Class<IRole> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IParticipant> getParticipantList() {
		return selectElements("Participant", null);
	}

	public IAnalystNotes getAnalystNotes() {
		return (IAnalystNotes) selectSingleElement("AnalystNotes", null);
	}

	public IProjectDocumentation getProjectDocumentation() {
		return (IProjectDocumentation) selectSingleElement("ProjectDocumentation", null);
	}

}
