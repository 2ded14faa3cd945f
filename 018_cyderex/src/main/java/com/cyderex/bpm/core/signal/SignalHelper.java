/*
 * Finds signal files, signals and their parameters through SignalsResourceCache. The lookups by
 * uuid build on each other. getSignalParameterByUUID splits a qualified uuid and calls
 * getSignalByUUID. That method first checks through findSignalFile that no more than one file
 * holds the uuid, then reads the model from the cache.
 */
package com.cyderex.bpm.core.signal;

import com.cyderex.bpm.core.SignalsResourceCache;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * The signals of the workspace by uuid (events refer to a signal by its uuid, couplings to a
 * parameter by "signal uuid.parameter uuid").
 */
public final class SignalHelper {

	private static final String EXTENSION = "signal"; //$NON-NLS-1$

	private SignalHelper() {
	}

	public static boolean isExistingSignalFile(IResource resource) {
		// The file must exist and end in .signal in any letter case, e.g. "Paid.SIGNAL"; a
		// resource with no extension fails the test.
		return resource instanceof IFile && resource.exists() && EXTENSION.equalsIgnoreCase(resource.getFileExtension());
	}

	/**
	 * The uuid of the signal of the file; null when it cannot be read.
	 */
	public static String getSignalUUID(IFile file) {
		SignalsResourceCache.SignalCachedResource resource = SignalsResourceCache.INSTANCE.getCachedResourceByFile(file);
		return resource != null ? resource.getMainId() : null;
	}

	public static Set<IFile> findSignalFiles(String uuid) {
		Set<IFile> files = new LinkedHashSet<IFile>();
		for (SignalsResourceCache.SignalCachedResource resource : SignalsResourceCache.INSTANCE.getCachedResourcesById(uuid, true)) {
			files.add(resource.getFile());
		}
		return files;
	}

	/**
	 * The file of the signal; null when there is none. With checkDuplicates, several files with
	 * this uuid are an error.
	 */
	public static IFile findSignalFile(String uuid, boolean checkDuplicates) throws SignalException {
		Set<SignalsResourceCache.SignalCachedResource> resources = SignalsResourceCache.INSTANCE.getCachedResourcesById(uuid, true);
		// Several files are an error only when checkDuplicates is set; otherwise the first file
		// the set yields is returned.
		if (checkDuplicates && resources.size() > 1) {
			throw new SignalException("Duplicated signal uuid '" + uuid + "'", null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return resources.isEmpty() ? null : resources.iterator().next().getFile();
	}

	public static IFile getSignalFileByUUID(String uuid) {
		SignalsResourceCache.SignalCachedResource resource = SignalsResourceCache.INSTANCE.getCachedResourceById(uuid, true);
		return resource != null ? resource.getFile() : null;
	}

	public static Signal getSignalByUUID(String uuid) throws SignalException {
		// Here duplicates always throw, since checkDuplicates is true; with no file the result is
		// null and the model is not read.
		if (findSignalFile(uuid, true) == null) {
			return null;
		}
		return SignalsResourceCache.INSTANCE.getCachedResourceById(uuid, true).getModel();
	}

	/**
	 * The parameter of a qualified uuid ("signal uuid.parameter uuid").
	 */
	public static SignalParameter getSignalParameterByUUID(String qualifiedUUID) throws SignalException {
		// The split is at the first dot: "s1.p2" gives signal "s1" and parameter "p2". An unknown
		// signal gives null.
		Signal signal = getSignalByUUID(StringUtils.substringBefore(qualifiedUUID, ".")); //$NON-NLS-1$
		return signal != null ? signal.getParameterByUUID(StringUtils.substringAfter(qualifiedUUID, ".")) : null; //$NON-NLS-1$
	}
}
