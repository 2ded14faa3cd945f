/*
 * Describes one style as the model hands it out: its name, whether it lives in the workspace, the
 * directory its files are read from, and which web projects may use it.
 */
package com.cyderex.ide.styles.core;

import org.eclipse.core.resources.IProject;

/**
 * A style: a workspace project or an installed plug-in with the layout templates and pages of
 * generated web applications.
 */
public interface IStyleProject extends IStyleModelElement {

	String getName();

	boolean isWorkspaceProject();

	String getAbsolutePath();

	/** Whether web projects that reference the given projects (null: any) may use the style. */
	boolean isAvailable(IProject[] contextProjects);

	/** The workspace project; null for an installed style. */
	IProject getProject();
}
