/*
 * Caches loaded business object files. The base BPMFileResourceCache keeps one BOCachedResource
 * per file, created by createMFCachedResource, and each resource loads its BORoot through
 * BOPersister. The static helpers decide which files count, by a case-insensitive ".bo" name, and
 * list the editable ones from the project's BusinessObjects folder. The constructor is private, so
 * all use goes through INSTANCE.
 */
package com.cyderex.bpm.core;

import com.cyderex.bpm.core.bo.BOPersister;
import com.cyderex.bpm.core.bo.BORoot;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The business object files (*.bo) of the workspace by the uuid of their business object.
 */
public final class BOsResourceCache extends BPMFileResourceCache<BORoot, BOsResourceCache.BOCachedResource> {

	public static final BOsResourceCache INSTANCE = new BOsResourceCache();

	private BOsResourceCache() {
		super("bo"); //$NON-NLS-1$
	}

	public static boolean isBPMBOFile(IFile file) {
		// A null or missing file is rejected before its name is checked.
		return file != null && file.exists() && isBPMBOFileName(file.getName());
	}

	/**
	 * A name with the "bo" extension, in any case: "Order.BO" is one, a bare "bo" is not.
	 */
	public static boolean isBPMBOFileName(String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".bo"); //$NON-NLS-1$
	}

	/**
	 * The business object files of the project's "BusinessObjects" folder.
	 */
	public static Collection<IFile> doGetEditableFiles(IProject project) {
		Set<IFile> files = new HashSet<IFile>();
		IFolder folder = project.getFolder("BusinessObjects"); //$NON-NLS-1$
		try {
			if (folder.exists()) {
				// members() lists only the folder's direct children, so .bo files in subfolders
				// are not included.
				for (IResource resource : folder.members()) {
					if (resource instanceof IFile && isBPMBOFileName(resource.getName())) {
						files.add((IFile) resource);
					}
				}
			}
		} catch (CoreException e) {
			// A listing failure is passed to the cache's exception handling, and the method
			// returns the files collected so far, possibly none.
			INSTANCE.catchException(e);
		}
		return files;
	}

	@Override
	protected BOCachedResource createMFCachedResource(IFile file) {
		return new BOCachedResource(file);
	}

	/**
	 * One business object file and its business object, read again after the file changes.
	 */
	public static final class BOCachedResource extends FileCachedResource<BORoot> {

		public BOCachedResource(IFile file) {
			super(file);
		}

		@Override
		protected BORoot load(IFile file) throws Exception {
			// Keeps only the first part of what loadBO returns; any exception propagates to the
			// caller of load.
			return BOPersister.loadBO(file).first;
		}
	}
}
