/*
 * Converts model files to string identifiers and back for the builder and validators. An
 * identifier is a model UUID followed by "$" and the file's workspace path; for example, UUID U
 * and file /P/a.bo give "U$/P/a.bo". resolveToFile first tries that path and then falls back to
 * UUID lookups and a file system location.
 */
package com.cyderex.bpm.ui.resources;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.DiagramsResourceCache;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.signal.SignalHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.core.resources.IResourceResolver;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;

class BPMProjectResolver implements IResourceResolver {

	public IFile resolveToFile(String identifier) {
		
		// null identifier?
		if (identifier == null)
			return null;
		// is the resolved file stored within the identifier?
		String fullPath = StringUtils.substringAfterLast(identifier, "$");
		if (StringUtils.isNotBlank(fullPath)) {
			IResource res = MFUIPlugin.getWorkspace().getRoot().findMember(fullPath);
			if (res instanceof IFile)
				return (IFile) res;
		}
		
		// try to resolve the BPM model looking for the uuid
		IFile file = BPMHelper.getBPMFileByUUID(identifier);
		if (file == null) {
			try {
				// next() throws when nothing matches; the exception is swallowed so the next
				// lookup runs.
				file = BOHelper.findBOFiles(identifier).iterator().next();
			} catch (Throwable t) {
			}
		}
		if (file == null) {
			try {
				file = SignalHelper.findSignalFiles(identifier).iterator().next();
			} catch (Throwable t) {
			}
		}
		if (file == null) {
			// Last resort: the identifier is treated as a file system path, and the first
			// workspace file at that location is used.
			IFile[] files = MFUIPlugin.getWorkspace().getRoot().findFilesForLocation(
					new Path(identifier));
			if (files != null && files.length > 0)
				file = files[0];
		}
		return file;
	}

	/**
	 * Returns null for a null file, a file with no location, or an empty or missing file, since
	 * length() reports 0 for both.
	 */
	public String resolveToIdentifier(IFile file) {
		// file must have local content
		if ((file == null) || (file.getLocation() == null)
				|| (file.getLocation().toFile() == null)
				|| (file.getLocation().toFile().length() <= 0))
			return null;

		String ext = file.getFileExtension();
		String fileName = file.getName();
		// For example, "$/P/d.bpm".
		String filePath = "$" + file.getFullPath();
		if ("bpm".equals(ext)) {
			DiagramsResourceCache.DiagramCachedResource cr = DiagramsResourceCache.INSTANCE
					.getCachedResourceByFile(file);
			// A diagram not in the cache yields no identifier.
			if (cr == null) return null;
			String projectUUID = cr.getMainId();
			final String id = projectUUID + filePath;
			
			// Test mode recomputes the id with an older helper and only logs a mismatch; the
			// returned id is unchanged.
			if (DiagramsResourceCache.ENABLE_TEST) {

				String oldValue = BPMHelper.getProjectUUID(BPMHelper.oldGetBPMProject(file))
						+ filePath;
				if (!oldValue.equals(id)) {
					WRUIStartupPlugin.logException(new RuntimeException("oldValue=" + oldValue + "\nnewValue=" + id)
							, "com.cyderex.bpm.ui");
				}
			}
			
			return id; 
		}
		if ("bo".equals(ext))
			return BOHelper.getBOUUID(file) + filePath;
		// Roles files use their path as the id part, for example "/P/Roles.rl$/P/Roles.rl".
		if ("Roles.rl".equals(fileName))
			return file.getFullPath().toString() + filePath;
		if ("signal".equals(ext))
			return SignalHelper.getSignalUUID(file) + filePath;
		return null;
	}

}
