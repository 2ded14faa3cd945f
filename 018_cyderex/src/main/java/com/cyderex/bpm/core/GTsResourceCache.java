/*
 * Cache for the "gt" extension, keyed by the root element's uuid through the default idsOf.
 * GTPersister.loadGT reads each file's model, and only the first value of the returned pair is
 * kept.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.core.gt.GTPersister;
import com.cyderex.bpm.core.gt.GTRoot;

import org.eclipse.core.resources.IFile;

/**
 * The global task files (*.gt) of the workspace by the uuid of their global task.
 */
public final class GTsResourceCache extends BPMFileResourceCache<GTRoot, GTsResourceCache.GTCachedResource> {

	public static final GTsResourceCache INSTANCE = new GTsResourceCache();

	private GTsResourceCache() {
		super("gt"); //$NON-NLS-1$
	}

	@Override
	protected GTCachedResource createMFCachedResource(IFile file) {
		return new GTCachedResource(file);
	}

	/**
	 * One global task file and its global task, read again after the file changes.
	 */
	public static final class GTCachedResource extends FileCachedResource<GTRoot> {

		public GTCachedResource(IFile file) {
			super(file);
		}

		@Override
		protected GTRoot load(IFile file) throws Exception {
			// Any loader exception propagates; FileCachedResource rewraps it.
			return GTPersister.loadGT(file).first;
		}
	}
}
