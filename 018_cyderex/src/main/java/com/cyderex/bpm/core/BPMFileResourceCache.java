/*
 * Base of the workspace caches for the process-side model files, one subclass per file extension
 * passed to the constructor. readIds parses a file with readDocument and hands its root element to
 * idsOf; subclasses may replace both. An empty file gets an empty id set without being parsed.
 * FileCachedResource builds each model through the subclass's load and reports any failure as an
 * IllegalStateException.
 */
package com.cyderex.bpm.core;

import com.cyderex.commons.startup.commons.resources.AbstractMFCachedResource;
import com.cyderex.commons.startup.commons.resources.AbstractMFResourceCache;
import com.cyderex.commons.startup.commons.resources.IMFCachedResource;

import java.io.InputStream;
import java.util.HashSet;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;

/**
 * The files of one process-side model (diagrams, business objects, global tasks, roles, signals)
 * of the workspace by the uuids in them: the ids are read from the file's XML, the model through
 * the model's persister.
 */
public abstract class BPMFileResourceCache<M, R extends IMFCachedResource<M>> extends AbstractMFResourceCache<M, R> {

	protected BPMFileResourceCache(String extension) {
		super(extension);
	}

	/**
	 * The ids of the file. A file that cannot be read fails here; the cache logs it and registers
	 * the file without ids. A file still empty (the new-file wizards make it, then write it) has none yet.
	 */
	@Override
	protected final CachedResourceIds readIds(IFile file) {
		// A zero-length file would make the XML parser fail, so its local size is checked first.
		// The check needs a local location, and getLocation is null for a file that is not on the
		// local file system.
		if (file.getLocation() != null && file.getLocation().toFile().length() == 0) {
			// No main id and an empty id set.
			return new CachedResourceIds(null, new HashSet<String>());
		}
		InputStream in = null;
		try {
			in = file.getContents(true);
			return idsOf(file, readDocument(in).getRootElement());
		} catch (Exception e) {
			// Checked exceptions cannot pass through this signature, so parse and workspace
			// failures alike are wrapped unchecked, with the file in the message.
			throw new IllegalStateException("Unable to read the ids of " + file, e); //$NON-NLS-1$
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	protected Document readDocument(InputStream in) throws Exception {
		return new SAXReader().read(in);
	}

	/**
	 * By default the uuid of the root element.
	 */
	protected CachedResourceIds idsOf(IFile file, Element rootElem) {
		return new CachedResourceIds(rootElem.attributeValue("uuid")); //$NON-NLS-1$
	}

	/**
	 * One file and its model, read again after the file changes.
	 */
	public abstract static class FileCachedResource<M> extends AbstractMFCachedResource<M> {

		protected FileCachedResource(IFile file) {
			super(file);
		}

		public String getMainId() {
			return doGetMainId();
		}

		/**
		 * The model of the file through its persister.
		 */
		protected abstract M load(IFile file) throws Exception;

		@Override
		protected final _Model<M> retrieveModel() {
			IFile file = getFile();
			// A deleted or closed file yields no model rather than an error.
			if (file == null || !file.isAccessible()) {
				return null;
			}
			try {
				// isObsolete always answers false, so the model never reports itself as out of
				// date.
				return new _Model<M>(load(file), true) {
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
