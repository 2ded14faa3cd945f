/*
 * One participant of a role. The account fields are fixed, while the note and documentation can be
 * edited, and every string is normalised so that null becomes empty. Location and roles root come
 * from the owning role. The package-private copyFor and sameContent duplicate a participant and
 * compare two of them.
 */
package com.cyderex.bpm.core.roles;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A participant of a role: a user (name, password, e-mail) that the generated application
 * creates for it.
 */
public final class Participant implements IRoleElement {

	/**
	 * The owning role is the only field that sameContent does not compare.
	 */
	private final Role role;
	private final String name;
	private final String password;
	private final String email;
	private String analystNote;
	private String projectDocumentation;

	Participant(Role role, String name, String password, String email, String analystNote,
			String projectDocumentation) {
		this.role = role;
		// defaultString turns null into an empty string, so getters never return null and equality
		// checks compare empty strings, not nulls.
		this.name = StringUtils.defaultString(name);
		this.password = StringUtils.defaultString(password);
		this.email = StringUtils.defaultString(email);
		this.analystNote = StringUtils.defaultString(analystNote);
		this.projectDocumentation = StringUtils.defaultString(projectDocumentation);
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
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

	/**
	 * The location of the role, then the participant's name: "role-uuid/name".
	 */
	public String getLocation() {
		// For example, a role located at r1 with a participant named clerk gives r1/clerk.
		return role.getLocation() + "/" + name; //$NON-NLS-1$
	}

	public RolesRoot getRolesRoot() {
		return role.getRolesRoot();
	}

	Participant copyFor(Role newRole) {
		// Every field except the role carries over unchanged; the strings are already non-null.
		return new Participant(newRole, name, password, email, analystNote, projectDocumentation);
	}

	boolean sameContent(Participant other) {
		return ObjectUtils.equals(name, other.name) && ObjectUtils.equals(password, other.password)
				&& ObjectUtils.equals(email, other.email) && ObjectUtils.equals(analystNote, other.analystNote)
				&& ObjectUtils.equals(projectDocumentation, other.projectDocumentation);
	}
}
