/*
 * Ties business modelling projects to the BPM builder. The platform calls setProject, and
 * configure or deconfigure then add or remove the builder in the project description. The
 * description is written back only when it actually changed. The static helpers check whether a
 * project carries the nature, list the workspace's projects that do, and add the nature to a
 * project's description.
 */
package com.cyderex.bpm.ui;

import com.cyderex.bpm.ui.resources.BPMBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The nature of the business modelling projects: their processes, business objects, roles, global
 * tasks and signals. Configuring it installs the BPM builder (the validation).
 */
public class BusinessModelingNature implements IProjectNature {

	public static final String NATURE_ID = "com.cyderex.bpm.businessmodelingnature";

	/**
	 * Set through setProject; configure and deconfigure dereference it, so it must be set before
	 * either runs.
	 */
	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		if (!BPMBuilder.isBuilderPresent(description)) {
			BPMBuilder.addBuilder(description);
			// Writing back only when the builder was missing avoids a needless description change;
			// the null monitor means no progress is reported.
			project.setDescription(description, null);
		}
	}

	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		if (BPMBuilder.isBuilderPresent(description)) {
			BPMBuilder.removeBuilder(description);
			project.setDescription(description, null);
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Whether the project is an open business modelling project.
	 */
	public static boolean isBusinessModelingProject(IProject project) {
		try {
			return project != null && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			// Any CoreException from isOpen or hasNature counts as "not a business modelling
			// project", so callers never have to handle it.
			return false;
		}
	}

	/**
	 * The open business modelling projects of the workspace, in workspace order.
	 */
	public static Set<IProject> getBusinessModelingProjects() {
		// LinkedHashSet keeps the order in which getProjects returns the projects and drops
		// nothing, since each project appears once.
		Set<IProject> result = new LinkedHashSet<IProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (isBusinessModelingProject(project)) {
				result.add(project);
			}
		}
		return result;
	}

	/**
	 * Adds the nature to the project unless it has it.
	 */
	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		if (!ArrayUtils.contains(natures, NATURE_ID)) {
			// ArrayUtils.add returns a new array with the id appended. The description is written
			// back only in this branch, so adding the nature twice is a no-op.
			description.setNatureIds((String[]) ArrayUtils.add(natures, NATURE_ID));
			project.setDescription(description, monitor);
		}
	}
}
