/*
 * Helpers for Eclipse workspace resources: a set of folder names to exclude and a charset lookup
 * that can stop at a given ancestor. getContextualDefaultCharset calls the private charset method,
 * which reads a file's charset or a container's default charset, either with inheritance or only
 * as set directly.
 */
package com.cyderex.commons.startup.commons.resources;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public final class ResourceHelper {

	/** Folders of the version control systems, never part of a model. */
	public static final Set<String> RESERVED_TEAM_FOLDER_NAMES = ImmutableSet.of("CVS", ".svn"); //$NON-NLS-1$ //$NON-NLS-2$

	private ResourceHelper() {
	}

	/**
	 * Without a context, the charset the resource uses (set on it or inherited). With a context,
	 * the charset set on the resource or on a folder between it and the context, or null when it
	 * just inherits the context's; null also when the charset cannot be read.
	 */
	public static String getContextualDefaultCharset(IResource resource, IContainer context) {
		try {
			if (context == null)
				return charset(resource, true);
			// Walks from the resource up through its parents and stops before context, so a
			// charset set on the context or above it is never returned. If context is not an
			// ancestor, the walk runs until getParent returns null.
			for (IResource r = resource; r != null && !r.equals(context); r = r.getParent()) {
				String charset = charset(r, false);
				if (charset != null)
					return charset;
			}
		} catch (CoreException e) {
			// A failed read is logged and gives null, the same result as having no explicit
			// charset.
			Logs.logError(e, null);
		}
		return null;
	}

	private static String charset(IResource resource, boolean inherited) throws CoreException {
		if (resource instanceof IFile)
			return ((IFile) resource).getCharset(inherited);
		// Anything that is not an IFile is cast to IContainer, because in the Eclipse resource
		// model every resource is one or the other.
		return ((IContainer) resource).getDefaultCharset(inherited);
	}
}
