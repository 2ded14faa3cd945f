/*
 * Wraps a workspace project as a style project. Name and location come from that project, and
 * equality and hash follow it, so two wrappers of one project count as the same style.
 */
package com.cyderex.ide.styles.internal.core;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;

import com.cyderex.ide.styles.core.IStyleProject;

/**
 * A style project of the workspace: an open project with the style nature.
 */
public class StyleProject implements IStyleProject {

	private final IProject project;

	public StyleProject(IProject project) {
		this.project = project;
	}

	public String getName() {
		return project.getName();
	}

	public boolean isWorkspaceProject() {
		// Always true here, which makes StyleResources hand out workspace files and folders for
		// this style.
		return true;
	}

	public String getAbsolutePath() {
		return project.getLocation().toOSString();
	}

	/**
	 * A null context means no restriction, so the style is available everywhere; otherwise the
	 * project must be one of the given ones.
	 */
	public boolean isAvailable(IProject[] contextProjects) {
		return contextProjects == null || ArrayUtils.contains(contextProjects, project);
	}

	public IProject getProject() {
		return project;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only the wrapped projects, matching hashCode.
		return obj instanceof StyleProject && project.equals(((StyleProject) obj).project);
	}

	@Override
	public int hashCode() {
		return project.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
