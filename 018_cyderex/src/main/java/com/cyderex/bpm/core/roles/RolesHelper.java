/*
 * Looks up roles across the workspace through RolesResourceCache: each lookup asks the cache for
 * the resources that hold a uuid and reads roles or files from them. getUserFriendlyLabel builds
 * on findRoles.
 */
package com.cyderex.bpm.core.roles;

import com.cyderex.bpm.core.RolesResourceCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * The roles of the workspace by uuid (lanes and processes refer to roles by their uuids).
 */
public final class RolesHelper {

	private RolesHelper() {
	}

	public static List<Role> findRoles(String uuid) {
		List<Role> roles = new ArrayList<Role>();
		for (RolesResourceCache.RolesCachedResource resource : RolesResourceCache.INSTANCE.getCachedResourcesById(uuid, true)) {
			RolesRoot root = resource.getModel();
			// A cached resource may have no model, and then it is skipped. A file can hold several
			// roles, so only those with exactly this uuid are kept; uuid must not be null.
			if (root != null) {
				for (Role role : root.getRoleList()) {
					if (uuid.equals(role.getUUID())) {
						roles.add(role);
					}
				}
			}
		}
		return roles;
	}

	public static Set<IFile> findRolesFiles(String uuid) {
		// A linked set lists each file once, in the order the cache yields them.
		Set<IFile> files = new LinkedHashSet<IFile>();
		for (RolesResourceCache.RolesCachedResource resource : RolesResourceCache.INSTANCE.getCachedResourcesById(uuid, true)) {
			files.add(resource.getFile());
		}
		return files;
	}

	public static IFile getRolesFileByUUID(String uuid) {
		RolesResourceCache.RolesCachedResource resource = RolesResourceCache.INSTANCE.getCachedResourceById(uuid, true);
		return resource != null ? resource.getFile() : null;
	}

	/**
	 * The name of the role, followed by its project in brackets when that is not the current
	 * project; null for an unknown uuid.
	 */
	public static String getUserFriendlyLabel(String uuid, IProject currentProject) {
		// Only the first role found decides the label. For example, role "Clerk" in project
		// "Sales", seen from project "HR", gives "Clerk (Sales)".
		for (Role role : findRoles(uuid)) {
			IFile file = role.getRolesRoot().getFile();
			if (file == null || currentProject == null || currentProject.equals(file.getProject())) {
				return role.getName();
			}
			return role.getName() + " (" + file.getProject().getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}
}
