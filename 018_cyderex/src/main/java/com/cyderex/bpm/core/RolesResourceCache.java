/*
 * Cache for the "rl" extension, whose ids differ from the other caches. A roles file is indexed by
 * its workspace path, which is its main id, and by the uuid of every Role child, so a lookup by a
 * role's uuid finds the file holding that role. Models come from RolesPersister.loadRoles, keeping
 * only the first value of the pair.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.core.roles.RolesPersister;
import com.cyderex.bpm.core.roles.RolesRoot;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;

/**
 * The roles files (*.rl) of the workspace by the uuids of their roles.
 */
public final class RolesResourceCache extends BPMFileResourceCache<RolesRoot, RolesResourceCache.RolesCachedResource> {

	public static final RolesResourceCache INSTANCE = new RolesResourceCache();

	private RolesResourceCache() {
		super("rl"); //$NON-NLS-1$
	}

	public static Collection<IFile> getAllRolesFiles() {
		return INSTANCE.getAvailableFiles();
	}

	/**
	 * The file's path (a roles file has no uuid of its own, and one without roles is still the
	 * project's roles file, which the default role quick fix fills) and the uuids of its roles.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected CachedResourceIds idsOf(IFile file, Element rootElem) {
		String path = file.getFullPath().toString();
		Set<String> ids = new HashSet<String>();
		// The path goes into the id set too, so a lookup by path finds the file even when it has
		// no roles.
		ids.add(path);
		for (Element role : (List<Element>) rootElem.elements("Role")) { //$NON-NLS-1$
			// A role without a uuid adds the empty string as an id.
			ids.add(role.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new CachedResourceIds(path, ids);
	}

	@Override
	protected RolesCachedResource createMFCachedResource(IFile file) {
		return new RolesCachedResource(file);
	}

	/**
	 * One roles file and its roles, read again after the file changes.
	 */
	public static final class RolesCachedResource extends FileCachedResource<RolesRoot> {

		public RolesCachedResource(IFile file) {
			super(file);
		}

		@Override
		protected RolesRoot load(IFile file) throws Exception {
			return RolesPersister.loadRoles(file).first;
		}
	}
}
