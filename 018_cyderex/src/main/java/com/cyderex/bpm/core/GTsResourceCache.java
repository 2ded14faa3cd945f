package com.cyderex.bpm.core;

import com.cyderex.bpm.core.gt.GTPersister;
import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.commons.startup.commons.resources.AbstractMFCachedResource;
import com.cyderex.commons.startup.commons.resources.AbstractMFResourceCache;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;

/**
 * The global task files (*.gt) of the workspace by the uuid of their global task.
 */
public final class GTsResourceCache extends AbstractMFResourceCache<GTRoot, GTsResourceCache.GTCachedResource> {

	public static final GTsResourceCache INSTANCE = new GTsResourceCache();

	private GTsResourceCache() {
		super("gt"); //$NON-NLS-1$
	}

	/**
	 * The uuid of the file's global task. A file that cannot be read fails here; the cache logs it and
	 * registers the file without ids.
	 */
	@Override
	protected CachedResourceIds readIds(IFile file) {
		InputStream in = null;
		try {
			in = file.getContents(true);
			return new CachedResourceIds(new SAXReader().read(in).getRootElement().attributeValue("uuid")); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the ids of " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	protected GTCachedResource createMFCachedResource(IFile file) {
		return new GTCachedResource(file);
	}

	/**
	 * One global task file and its global task, read again after the file changes.
	 */
	public static final class GTCachedResource extends AbstractMFCachedResource<GTRoot> {

		public GTCachedResource(IFile file) {
			super(file);
		}

		public String getMainId() {
			return doGetMainId();
		}

		@Override
		protected _Model<GTRoot> retrieveModel() {
			IFile file = getFile();
			if (file == null || !file.isAccessible()) {
				return null;
			}
			try {
				return new _Model<GTRoot>(GTPersister.loadGT(file).first, true) {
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
