/*
 * Holds one role and its participants as the roles editor edits them, tied to a single RolesRoot.
 * A role is made by RolesRoot.createRole and its participants by createParticipant. A participant
 * joins the role only when a whole list is handed to setParticipantList, which checks that each
 * participant belongs here. copyFor and sameContent let RolesRoot clone its roles and compare them
 * one by one in its equals.
 */
package com.cyderex.bpm.core.roles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A role of a roles file, with the participants that play it. Lanes and processes refer to it by
 * its uuid.
 */
public final class Role implements IRoleElement {

	private final RolesRoot root;
	private final String uuid;
	/**
	 * The text fields start as "" and their setters turn null into "", so they are never null.
	 */
	private String name = ""; //$NON-NLS-1$
	private String analystNote = ""; //$NON-NLS-1$
	private String projectDocumentation = ""; //$NON-NLS-1$
	private List<Participant> participantList = new ArrayList<Participant>();

	Role(RolesRoot root, String uuid) {
		this.root = root;
		this.uuid = uuid;
	}

	public String getUUID() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtils.defaultString(name);
	}

	public String getAnalystNote() {
		return analystNote;
	}

	public void setAnalystNote(String analystNote) {
		this.analystNote = StringUtils.defaultString(analystNote);
	}

	public String getProjectDocumentation() {
		return projectDocumentation;
	}

	public void setProjectDocumentation(String projectDocumentation) {
		this.projectDocumentation = StringUtils.defaultString(projectDocumentation);
	}

	public List<Participant> getParticipantList() {
		return Collections.unmodifiableList(participantList);
	}

	/**
	 * The participants must have been created by this role.
	 */
	public void setParticipantList(List<Participant> participantList) throws RolesException {
		for (Participant participant : participantList) {
			// A participant passes only when it has this very root object and its location lies
			// under this role's uuid. For example, role "r1" accepts "r1/x" but not "r10/x"; the
			// trailing slash keeps such prefixes out.
			if (participant.getRolesRoot() != root || !participant.getLocation().startsWith(getLocation() + "/")) { //$NON-NLS-1$
				throw new RolesException("The participant " + participant.getName() + " is not of the role " + name, null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Every participant is checked before this copy is taken, so a rejected list leaves the
		// old one in place; the copy also keeps later changes to the caller's list out.
		this.participantList = new ArrayList<Participant>(participantList);
	}

	/**
	 * A new participant of this role; it joins the role through setParticipantList.
	 */
	public Participant createParticipant(String name, String password, String email, String analystNote,
			String projectDocumentation) {
		return new Participant(this, name, password, email, analystNote, projectDocumentation);
	}

	/**
	 * The role's uuid.
	 */
	public String getLocation() {
		return uuid;
	}

	public RolesRoot getRolesRoot() {
		return root;
	}

	Role copyFor(RolesRoot newRoot) {
		Role copy = new Role(newRoot, uuid);
		copy.name = name;
		copy.analystNote = analystNote;
		copy.projectDocumentation = projectDocumentation;
		for (Participant participant : participantList) {
			copy.participantList.add(participant.copyFor(copy));
		}
		return copy;
	}

	boolean sameContent(Role other) {
		// Two roles match only when uuid, texts and participant count agree and each participant
		// matches the one at the same index, so reordering participants makes two roles differ.
		if (!ObjectUtils.equals(uuid, other.uuid) || !ObjectUtils.equals(name, other.name)
				|| !ObjectUtils.equals(analystNote, other.analystNote)
				|| !ObjectUtils.equals(projectDocumentation, other.projectDocumentation)
				|| participantList.size() != other.participantList.size()) {
			return false;
		}
		for (int i = 0; i < participantList.size(); i++) {
			if (!participantList.get(i).sameContent(other.participantList.get(i))) {
				return false;
			}
		}
		return true;
	}
}
