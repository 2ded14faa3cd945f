/*
 * Marks Eclipse projects as web projects. addNature hands the fixed nature id to the shared
 * ProjectNatures helper, and getBuilderIds reports no builders for the nature.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.resources.AbstractProjectNature;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;

import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The nature of web projects.
 */
public class WebProjectNature extends AbstractProjectNature {

	/**
	 * Projects carry this string in their description, so changing it stops existing projects from
	 * being recognised as web projects.
	 */
	public static final String NATURE_ID = "com.cyderex.ide.wrprojectnature";

	/**
	 * Gives the project the web project nature (nothing when it has it already).
	 */
	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
		ProjectNatures.addNature(project, NATURE_ID, monitor);
	}

	protected Iterable<String> getBuilderIds() {
		// the core builder (script validation) is switched on and off by the user, not by the nature
		return Collections.emptyList();
	}
}
