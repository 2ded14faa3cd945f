package com.cyderex.ide.units.ui.jobs;

import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A job for importing a project from an external location.
 */
public final class ImportWR5UnitsProjectJob extends
		AbstractImportExternalProjectJob {

	/**
	 * Import job for a components project. The base job does the import; this class only supplies
	 * the error status and the natures.
	 */
	public ImportWR5UnitsProjectJob(String jobName, String projectName,
			File sourceDirectory) {
		super(jobName, projectName, sourceDirectory);
	}

	/**
	 * Wraps any import failure under the "com.cyderex.ide.units" plugin id with code 0, keeping
	 * the cause.
	 */
	@Override
	protected IStatus createErrorStatus(Throwable t) {
		return new Status(IStatus.ERROR, "com.cyderex.ide.units", 0,
				"Unable to import the components project", t);
	}

	/**
	 * The imported project gets its natures from UnitsProjectWizard.addAllNatures. A CoreException
	 * from it goes on to the base job.
	 */
	@Override
	protected void manageNatureFile(IProject project) throws CoreException {
		UnitsProjectWizard.addAllNatures(project);
	}

}
