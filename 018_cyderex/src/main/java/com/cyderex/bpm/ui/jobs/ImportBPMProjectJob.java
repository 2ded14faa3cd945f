/*
 * Imports a BPM project from a source directory through the base import job. It supplies the error
 * status reported on failure and, after import, adds the business modeling nature and carries over
 * project references read from the source's .project file.
 */
package com.cyderex.bpm.ui.jobs;

import com.cyderex.bpm.ui.BusinessModelingNature;
import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ImportBPMProjectJob extends AbstractImportExternalProjectJob {

	
	public ImportBPMProjectJob(String title, String targetProjectName, File sourceDir) {
		super(title, targetProjectName, sourceDir);		
	}
	
	@Override
	protected IStatus createErrorStatus(Throwable e) {
		return new Status(IStatus.ERROR, "com.cyderex.bpm.ui", 0, "Unable to import the project", e);
	}

	@Override
	protected void manageNatureFile(IProject targetProject)
			throws CoreException {
		BusinessModelingNature.addNature(targetProject, null);
		List<IProject> oldRefProjectList = getReferencedProjects(new File(sourceDir, ".project"));
		// A missing or empty reference list leaves the target's description untouched, and the
		// nature added above stays in place either way.
		if(oldRefProjectList == null || oldRefProjectList.isEmpty()) {
			return;
		}
		IProjectDescription description = targetProject.getDescription();
		description.setReferencedProjects(
				oldRefProjectList.toArray(new IProject[0]));
		targetProject.setDescription(description, null);
	}
	
	
}
