/*
 * Imports an external project directory as a web project by adding the web nature to the target
 * project. It then copies the projects listed in the source directory's .project file, as read by
 * the inherited getReferencedProjects, into the target's referenced projects.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;
import com.cyderex.ide.core.WebProjectNature;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ImportWR5ProjectJob extends AbstractImportExternalProjectJob {

	public ImportWR5ProjectJob(String jobName, String projectName, File sourceDir) {
		super(jobName, projectName, sourceDir);
	}

	/**
	 * Any import failure becomes an ERROR status under the com.cyderex.ide.ui plugin id, with code
	 * 0 and the cause attached.
	 */
	protected IStatus createErrorStatus(Throwable e) {
		return new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0, "Unable to import the project", e);
	}

	protected void manageNatureFile(IProject targetProject) throws CoreException {

		WebProjectNature.addNature(targetProject, null);

		// take .project/referenced projects
		List<IProject> oldRefProjectList = getReferencedProjects(new File(sourceDir, ".project"));

		// if needed, set the referenced projects
		if (null != oldRefProjectList && !oldRefProjectList.isEmpty()) {
			// The referenced projects take effect only once the changed description is passed back
			// through setDescription. When the source lists none, the description is left
			// untouched.
			IProjectDescription description = targetProject.getDescription();
			description.setReferencedProjects(oldRefProjectList.toArray(new IProject[0]));
			targetProject.setDescription(description, null);
		}

	}

}
