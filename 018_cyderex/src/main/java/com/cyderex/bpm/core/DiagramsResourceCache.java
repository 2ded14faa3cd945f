/*
 * Cache for the "bpm" extension, kept as one INSTANCE that BPMHelper queries by diagram uuid. It
 * parses files with the reader the modelling framework supplies for the process model instead of a
 * plain SAXReader. It keeps the default idsOf, which is the root's uuid, and wraps each file in a
 * DiagramCachedResource, which extends the framework's MFCachedResource rather than
 * FileCachedResource.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.resources.MFCachedResource;

import java.io.InputStream;

import org.dom4j.Document;
import org.eclipse.core.resources.IFile;

/**
 * The process diagrams (*.bpm) of the workspace by the uuid of their root.
 */
public final class DiagramsResourceCache extends
		BPMFileResourceCache<IBPMProject, DiagramsResourceCache.DiagramCachedResource> {

	/**
	 * When set, callers compare the cached model with the one read directly (a check while
	 * testing the cache).
	 */
	public static final boolean ENABLE_TEST = false;

	/**
	 * The one instance, through which BPMHelper resolves every diagram uuid.
	 */
	public static final DiagramsResourceCache INSTANCE = new DiagramsResourceCache();

	private DiagramsResourceCache() {
		super("bpm"); //$NON-NLS-1$
	}

	/**
	 * Read with the model's document factory; the ids are the uuid of the root element.
	 */
	@Override
	protected Document readDocument(InputStream in) throws Exception {
		return MFPlugin.createReader(IBPMElement.MODEL_ID).read(in);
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
