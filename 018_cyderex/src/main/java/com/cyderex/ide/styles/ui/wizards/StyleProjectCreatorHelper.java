/*
 * Holds the static steps a style project wizard runs. It builds a description carrying the style
 * nature, creates and opens the project and writes its initial Layout.xml under one progress
 * monitor, and checks a name against the installed styles. StyleProjectWizard passes the
 * description and the handle of the same name to createProject.
 */
package com.cyderex.ide.styles.ui.wizards;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.internal.core.StyleModel;

/**
 * Creates style projects: a workspace project with the style nature and a Layout.xml without
 * linked resources.
 */
public final class StyleProjectCreatorHelper {

	/**
	 * An empty Layout root element, written only when the new project has no Layout.xml yet, for
	 * example when its location already holds one.
	 */
	static final String LAYOUT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Layout>\n</Layout>\n"; //$NON-NLS-1$

	private StyleProjectCreatorHelper() {
	}

	/** The description of a new style project; a null location is the default one. */
	public static IProjectDescription createStyleProjectDescription(String name, URI location) {
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setLocationURI(location);
		description.setNatureIds(new String[] { StyleModel.NATURE_ID });
		return description;
	}

	/** Creates and opens the project and writes its Layout.xml (unless there is one). */
	public static void createProject(IProjectDescription description, IProject projectHandle, IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		try {
			// The 3000 ticks are split into three 1000-tick sub-monitors for create, open and the
			// Layout.xml write. When Layout.xml already exists, the last share is never used, and
			// done() in finally closes the task on every path.
			monitor.beginTask("", 3000); //$NON-NLS-1$
			projectHandle.create(description, new SubProgressMonitor(monitor, 1000));
			// Cancellation is checked only once, between creating and opening the project.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			projectHandle.open(IResource.BACKGROUND_REFRESH, new SubProgressMonitor(monitor, 1000));
			IFile layoutFile = projectHandle.getFile("Layout.xml"); //$NON-NLS-1$
			if (!layoutFile.exists()) {
				layoutFile.create(new ByteArrayInputStream(LAYOUT_XML.getBytes()), true, new SubProgressMonitor(monitor, 1000));
			}
		} finally {
			monitor.done();
		}
	}

	/** Whether a predefined (installed) style has the name, whatever its case. */
	public static boolean defaultStyleProjectAlreadyExists(String name) {
		// Workspace projects are skipped, so only an installed style with the same name in any
		// case, such as "Basic" against "basic", makes this true.
		for (IStyleProject styleProject : StylesPlugin.getAllStyleProjects()) {
			if (!styleProject.isWorkspaceProject() && styleProject.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
