/*
 * Queries the styles that web projects can use. It offers lookups of a style by name or directory,
 * name lists of layouts, unit layouts and pages, and lookups that turn those names back into model
 * elements. StyleModel returns null from the single-element lookups when nothing in scope matches.
 */
package com.cyderex.ide.styles.core;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The styles of the workspace. Layout and page names are "<style>/<path in the style>" without the
 * file suffix, as the generator resolves them; referencedProjects (null: any) limits the styles.
 */
public interface IStyleModel {

	List<IStyleProject> getStyleProjects(IProject[] referencedProjects);

	List<String> getStyleProjectNames(IProject[] referencedProjects);

	IStyleProject getStyleProject(String name, IProject[] referencedProjects);

	IStyleProject getStyleProjectByAbsolutePath(String absolutePath, IProject[] referencedProjects);

	/** The style project of a resource's project; null for any other resource. */
	IStyleModelElement getElementByResource(IResource resource);

	/** Name and directory of each style, one after the other, as the generator's stylePluginDirs. */
	List<String> getNamesAndAbsolutePaths(IProject[] referencedProjects);

	List<String> getElementLayoutNames(IElementLayout.Type type, IProject[] referencedProjects);

	/**
	 * Only layouts in the folder of that unit type are listed.
	 */
	List<String> getUnitLayoutNames(String unitTypeName, IProject[] referencedProjects);

	Collection<String> getStylePageNames(IStylePage.Type type, IProject[] referencedProjects);

	IElementLayout getElementLayout(String name, IElementLayout.Type type, IProject[] referencedProjects);

	/**
	 * The name is matched only among the layouts of that unit type.
	 */
	IElementLayout getUnitLayout(String unitTypeName, String name, IProject[] referencedProjects);

	IStylePage getStylePage(String name, IStylePage.Type type, IProject[] referencedProjects);
}
