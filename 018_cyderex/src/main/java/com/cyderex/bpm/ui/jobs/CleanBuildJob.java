/*
 * A background job that runs a clean build of one project with only the BPM builder. A build
 * failure becomes the job's status.
 */
package com.cyderex.bpm.ui.jobs;

import com.cyderex.bpm.ui.resources.BPMBuilder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs a clean build of the BPM builder on a project (its problem markers are removed when the
 * validation is switched off).
 */
public class CleanBuildJob extends Job {

	private final IProject project;

	public CleanBuildJob(IProject project) {
		super("Cleaning Business Modeling Project");
		this.project = project;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Passes no builder arguments, and hands the job's monitor on so the build's progress
			// is reported through the job.
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, BPMBuilder.ID, null, monitor);
		} catch (CoreException ex) {
			// The exception's own status becomes the job result, so the failure is reported by the
			// job framework instead of being thrown.
			return ex.getStatus();
		}
		return Status.OK_STATUS;
	}
}
