/*
 * The common view of roles and participants. The editor uses it to read and set notes and
 * documentation, locate an element and reach its roles root.
 */
package com.cyderex.bpm.core.roles;

/**
 * An element of a roles file as the roles editor edits it: a role or a participant, with its
 * analyst note and project documentation.
 */
public interface IRoleElement {

	String getAnalystNote();

	void setAnalystNote(String analystNote);

	String getProjectDocumentation();

	void setProjectDocumentation(String projectDocumentation);

	/**
	 * Where the element is in its file, as problem markers and the editor's selection name it.
	 */
	String getLocation();

	RolesRoot getRolesRoot();
}
