/*
 * Project context-menu toggle for BPM validation. Its check mark shows whether the BPM builder is
 * present in the project description. Running it adds or removes the builder, and on removal it
 * schedules a clean build job.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.ui.jobs.CleanBuildJob;
import com.cyderex.bpm.ui.resources.BPMBuilder;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class EnableBPMValidationAction implements IObjectActionDelegate {

	private IProject project;
	
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * The project is reset on every selection change. A selection that is not a project leaves the
	 * enabled and checked states unchanged.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		project = null;
		if (selection == null)
			return;
		
		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IProject) {
				project = (IProject) obj;
				if (project.isAccessible()) {
					action.setEnabled(true);
					try {
						IProjectDescription description = project.getDescription();
						action.setChecked(BPMBuilder.isBuilderPresent(description));
					} catch (CoreException e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
					}
				} else {
					action.setChecked(false);
					action.setEnabled(false);
				}
			}
		}
	}

	/**
	 * The builder state is read again here instead of trusting the check mark. The edited
	 * description takes effect only once it is written back with setDescription.
	 */
	public void run(IAction action) {
		try {
			IProjectDescription description = project.getDescription();
			boolean builderPresent = BPMBuilder.isBuilderPresent(description);
			if(builderPresent)
				BPMBuilder.removeBuilder(description);
			else
				BPMBuilder.addBuilder(description);
			project.setDescription(description, null);
			// Only removing the builder triggers the clean build job.
			if(builderPresent)
				new CleanBuildJob(project).schedule();
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

}
