/*
 * Background job that runs a clean build of one project using only the builder
 * com.cyderex.ide.core.wrcorebuilder.
 */
package com.cyderex.ide.ui.jobs;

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
    super("Cleaning Web Project");
    this.project = project;
  }

  protected IStatus run(IProgressMonitor monitor) {
    try {
      project.build(IncrementalProjectBuilder.CLEAN_BUILD,
          "com.cyderex.ide.core.wrcorebuilder", null, monitor);
    } catch (CoreException ex) {
      // A build failure is returned as the job's status rather than thrown, so the job framework
      // reports it.
      return ex.getStatus();
    }
    return Status.OK_STATUS;
  }
}
