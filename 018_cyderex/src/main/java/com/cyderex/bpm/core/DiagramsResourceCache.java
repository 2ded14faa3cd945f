package com.cyderex.bpm.core;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.resources.MFCachedResource;
import com.cyderex.commons.startup.commons.resources.AbstractMFResourceCache;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;

/**
 * The process diagrams (*.bpm) of the workspace by the uuid of their root.
 */
public final class DiagramsResourceCache extends
		AbstractMFResourceCache<IBPMProject, DiagramsResourceCache.DiagramCachedResource> {

	/**
	 * When set, callers compare the cached model with the one read directly (a check while
	 * testing the cache).
	 */
	public static final boolean ENABLE_TEST = false;

	public static final DiagramsResourceCache INSTANCE = new DiagramsResourceCache();

	private DiagramsResourceCache() {
		super("bpm"); //$NON-NLS-1$
	}

	/**
	 * The uuid of the file's root element. A file that cannot be read fails here; the cache logs
	 * it and registers the file without ids.
	 */
	@Override
	protected CachedResourceIds readIds(IFile file) {
		InputStream in = null;
		try {
			in = file.getContents(true);
			return new CachedResourceIds(MFPlugin.createReader(IBPMElement.MODEL_ID).read(in).getRootElement().attributeValue("uuid")); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read the ids of " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	@Override
	protected DiagramCachedResource createMFCachedResource(IFile file) {
		return new DiagramCachedResource(file);
	}

	/**
	 * One process diagram file and its model.
	 */
	public static final class DiagramCachedResource extends MFCachedResource<IBPMProject> {

		public DiagramCachedResource(IFile file) {
			super(file, IBPMElement.MODEL_ID, IBPMProject.class);
		}

		/**
		 * The uuid of the diagram's root.
		 */
		public String getMainId() {
			return doGetMainId();
		}
	}
}
