/*
 * Runs a clean build of one project as a background job, limited to a single builder id; the
 * project is fixed when the job is created.
 */
package com.cyderex.ide.units.ui.jobs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CleanBuildJob extends Job {

	private IProject project;

    public CleanBuildJob(IProject project) {
        super("Cleaning Components Project");
        this.project = project;
    }

    /*
     * Runs a clean build of the project with the components builder.
     */
    protected IStatus run(IProgressMonitor monitor) {
    	try {
			// The builder gets a null argument map, and the job's monitor carries progress and
			// cancellation into the build.
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, "com.cyderex.ide.units.unitsbuilder", null, monitor);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			// The exception's status becomes the job result, so the Jobs framework reports the
			// failure instead of seeing a throw.
			return e.getStatus();
		}
    }

}
