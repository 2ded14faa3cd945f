/*
 * Answers global task questions from the shared GTsResourceCache instead of reading files: the
 * uuid declared by a file, and the files that declare a given uuid. findGTFile can also enforce
 * that a uuid is declared only once. The methods are static and keep no state of their own.
 */
package com.cyderex.bpm.core.gt;

import com.cyderex.bpm.core.GTsResourceCache;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * The global tasks of the workspace by uuid (tasks refer to a global task by its uuid).
 */
public final class GTHelper {

	private static final String EXTENSION = "gt"; //$NON-NLS-1$

	private GTHelper() {
	}

	public static boolean isExistingGTFile(IResource resource) {
		// True only for an existing file whose extension is "gt" in any letter case, so "Task.GT"
		// counts.
		return resource instanceof IFile && resource.exists() && EXTENSION.equalsIgnoreCase(resource.getFileExtension());
	}

	/**
	 * The uuid of the global task of the file; null when it cannot be read.
	 */
	public static String getGTUUID(IFile file) {
		GTsResourceCache.GTCachedResource resource = GTsResourceCache.INSTANCE.getCachedResourceByFile(file);
		return resource != null ? resource.getMainId() : null;
	}

	public static Set<IFile> findGTFiles(String uuid) {
		Set<IFile> files = new LinkedHashSet<IFile>();
		// The LinkedHashSet keeps the order the cache returns and drops a file that appears twice.
		for (GTsResourceCache.GTCachedResource resource : GTsResourceCache.INSTANCE.getCachedResourcesById(uuid, true)) {
			files.add(resource.getFile());
		}
		return files;
	}

	/**
	 * The file of the global task; null when there is none. With checkDuplicates, several files with
	 * this uuid are an error.
	 */
	public static IFile findGTFile(String uuid, boolean checkDuplicates) throws GTException {
		Set<GTsResourceCache.GTCachedResource> resources = GTsResourceCache.INSTANCE.getCachedResourcesById(uuid, true);
		// Checked before anything is returned, so with checkDuplicates two files with the same
		// uuid always fail, even though one could be picked.
		if (checkDuplicates && resources.size() > 1) {
			throw new GTException("Duplicated global task uuid '" + uuid + "'", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Without checkDuplicates, the first resource the cache's set yields decides which file is
		// returned.
		return resources.isEmpty() ? null : resources.iterator().next().getFile();
	}
}
