/*
 * Holds one roles file's contents: the root-level texts and an ordered list of roles, each with
 * its own participants. Roles are made with createRole and join only through addRole or
 * setRoleList, which reject roles of another root. getElement resolves location strings. getClone
 * and equals give the editor a snapshot to compare against: two roots are equal when file,
 * version, texts and roles agree, with the roles in the same order.
 */
package com.cyderex.bpm.core.roles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * The contents of a roles file (Roles.rl) as the roles editor edits them: its roles in their
 * order. Two roots of the same file are equal when their contents are (the editor's dirty check
 * compares the root with a clone taken at the last save).
 */
public final class RolesRoot implements IRoleElement {

	private final String version;
	private final IFile file;
	private String analystNote;
	private String projectDocumentation = ""; //$NON-NLS-1$
	private List<Role> roleList = new ArrayList<Role>();

	public RolesRoot(String version, IFile file, String analystNote) {
		this.version = version;
		this.file = file;
		this.analystNote = StringUtils.defaultString(analystNote);
	}

	/**
	 * The model version written in the file's processing instruction.
	 */
	public String getVersion() {
		return version;
	}

	public IFile getFile() {
		return file;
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

	public RolesRoot getRolesRoot() {
		return this;
	}

	/**
	 * The element at the location: the root for the root location, a role for its uuid, a
	 * participant for "role uuid/name".
	 */
	public IRoleElement getElement(String location) {
		// The root is tried first, then each role followed by its participants, and the first
		// match wins. For example, "r1" finds role r1 and "r1/x" finds a participant of it.
		if (getLocation().equals(location)) {
			return this;
		}
		for (Role role : roleList) {
			if (role.getLocation().equals(location)) {
				return role;
			}
			for (Participant participant : role.getParticipantList()) {
				if (participant.getLocation().equals(location)) {
					return participant;
				}
			}
		}
		return null;
	}

	public List<Role> getRoleList() {
		return Collections.unmodifiableList(roleList);
	}

	/**
	 * The roles must have been created by this root.
	 */
	public void setRoleList(List<Role> roleList) throws RolesException {
		for (Role role : roleList) {
			if (role.getRolesRoot() != this) {
				throw new RolesException("The role " + role.getName() + " is not of this roles file", null); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// All roles are checked before the list is replaced, so a foreign role leaves the old list
		// untouched.
		this.roleList = new ArrayList<Role>(roleList);
	}

	/**
	 * A new role of this file; it joins the file through addRole or setRoleList.
	 */
	public Role createRole(String uuid) {
		return new Role(this, uuid);
	}

	public void addRole(Role role) throws RolesException {
		// Works on a copy and lets setRoleList check and store it, so adding a role of another
		// root throws and changes nothing.
		List<Role> roles = new ArrayList<Role>(roleList);
		roles.add(role);
		setRoleList(roles);
	}

	public List<Role> getRolesByName(String name) {
		List<Role> roles = new ArrayList<Role>();
		for (Role role : roleList) {
			// Role names are never null, so a null name matches no role; several roles may share a
			// name, and all of them are returned.
			if (ObjectUtils.equals(name, role.getName())) {
				roles.add(role);
			}
		}
		return roles;
	}

	/**
	 * The names of the roles, each once, in the order of the roles.
	 */
	public Set<String> getUsedRoleNames() {
		Set<String> names = new LinkedHashSet<String>();
		for (Role role : roleList) {
			names.add(role.getName());
		}
		return names;
	}

	/**
	 * The location of the file's root.
	 */
	public String getLocation() {
		return "/"; //$NON-NLS-1$
	}

	/**
	 * A copy of the contents (roles and participants), for the same file.
	 */
	public RolesRoot getClone() {
		// The clone starts from the current analyst note. Roles are copied with copyFor(clone), so
		// they belong to the clone and pass its setRoleList check.
		RolesRoot clone = new RolesRoot(version, file, analystNote);
		clone.projectDocumentation = projectDocumentation;
		for (Role role : roleList) {
			clone.roleList.add(role.copyFor(clone));
		}
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RolesRoot)) {
			return false;
		}
		RolesRoot other = (RolesRoot) obj;
		// Roles are compared by sameContent index by index, so the same roles in another order
		// make two roots unequal.
		if (!ObjectUtils.equals(file, other.file) || !ObjectUtils.equals(version, other.version)
				|| !ObjectUtils.equals(analystNote, other.analystNote)
				|| !projectDocumentation.equals(other.projectDocumentation)
				|| roleList.size() != other.roleList.size()) {
			return false;
		}
		for (int i = 0; i < roleList.size(); i++) {
			if (!roleList.get(i).sameContent(other.roleList.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Only the file is hashed. Equal roots always share a file, and editing the contents does
		// not change the hash of a root kept in a hash set.
		return file != null ? file.hashCode() : 0;
	}
}
