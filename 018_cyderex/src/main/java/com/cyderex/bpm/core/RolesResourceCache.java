package com.cyderex.bpm.core;

import com.cyderex.bpm.core.roles.RolesPersister;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.commons.startup.commons.resources.AbstractMFCachedResource;
import com.cyderex.commons.startup.commons.resources.AbstractMFResourceCache;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;

/**
 * The roles files (*.rl) of the workspace by the uuids of their roles.
 */
public final class RolesResourceCache extends AbstractMFResourceCache<RolesRoot, RolesResourceCache.RolesCachedResource> {

	public static final RolesResourceCache INSTANCE = new RolesResourceCache();

	private RolesResourceCache() {
		super("rl"); //$NON-NLS-1$
	}

	public static Collection<IFile> getAllRolesFiles() {
		return INSTANCE.getAvailableFiles();
	}

	/**
	 * The uuids of the file's roles. A file that cannot be read fails here; the cache logs it and
	 * registers the file without ids.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected CachedResourceIds readIds(IFile file) {
		InputStream in = null;
		try {
			in = file.getContents(true);
			Set<String> ids = new HashSet<String>();
			for (Element role : (List<Element>) new SAXReader().read(in).getRootElement().elements("Role")) { //$NON-NLS-1$
				ids.add(role.attributeValue("uuid", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new CachedResourceIds("", ids); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the ids of " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	protected RolesCachedResource createMFCachedResource(IFile file) {
		return new RolesCachedResource(file);
	}

	/**
	 * One roles file and its roles, read again after the file changes.
	 */
	public static final class RolesCachedResource extends AbstractMFCachedResource<RolesRoot> {

		public RolesCachedResource(IFile file) {
			super(file);
		}

		public String getMainId() {
			return doGetMainId();
		}

		@Override
		protected _Model<RolesRoot> retrieveModel() {
			IFile file = getFile();
			if (file == null || !file.isAccessible()) {
				return null;
			}
			try {
				return new _Model<RolesRoot>(RolesPersister.loadRoles(file).first, true) {
					@Override
					public boolean isObsolete() {
						return false;
					}
				};
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
