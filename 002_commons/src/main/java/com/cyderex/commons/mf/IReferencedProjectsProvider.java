/*
 * Each lookup has an isValidFor test on the same input, a root in memory or a saved file, so a
 * caller can pick the provider that applies.
 */
package com.cyderex.commons.mf;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Tells which projects a model refers to: from the model in memory or from its saved file.
 */
public interface IReferencedProjectsProvider {

	boolean isValidFor(IMFRootElement root);

	boolean isValidFor(IFile file);

	IProject[] getCurrentReferencedProjects(IMFRootElement root);

	IProject[] getSavedReferencedProjects(IFile file);
}
