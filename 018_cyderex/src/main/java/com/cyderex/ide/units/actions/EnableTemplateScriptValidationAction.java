/*
 * Toggle action that adds the units builder to the selected project or removes it. Each selection
 * change sets the action's checked state to show whether the builder is in the project
 * description, and disables the action for projects that are not accessible. Running the action
 * flips that state and stores the description back on the project.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.units.internal.core.resources.UnitsBuilder;
import com.cyderex.ide.units.ui.jobs.CleanBuildJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class EnableTemplateScriptValidationAction implements IObjectActionDelegate {

	private IProject project;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Reset so that a selection which is not a project does not keep the previous project.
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
						// Checked means the builder is currently configured on the project.
						action.setChecked(UnitsBuilder.isBuilderPresent(description));
					} catch (CoreException e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.ide.units");
					}
				} else {
					// An inaccessible project cannot have its description read, so the action is
					// shown unchecked and disabled.
					action.setChecked(false);
					action.setEnabled(false);
				}
			}
		}
	}

	@Override
	public void run(IAction action) {
		try {
			IProjectDescription description = project.getDescription();
			boolean builderPresent = UnitsBuilder.isBuilderPresent(description);
			if (builderPresent) {
				UnitsBuilder.removeBuilder(description);
			} else {
				UnitsBuilder.addBuilder(description);
			}
			// Edits to the description take effect only once it is set back on the project.
			project.setDescription(description, null);
			if (builderPresent) {
				// A clean build job is scheduled only after the builder is removed, not after it
				// is added.
				new CleanBuildJob(project).schedule();
			}
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.units");
		}
	}
}
