/*
 * Maps identifiers to workspace files and back; DependencyGraph ignores null results.
 */
package com.cyderex.commons.mf.ui.core.resources;

import org.eclipse.core.resources.IFile;

public interface IResourceResolver {
	IFile resolveToFile(String id);
	String resolveToIdentifier(IFile file);
}
