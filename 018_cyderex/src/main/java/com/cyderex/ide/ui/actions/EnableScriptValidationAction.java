/*
 * Turns the WRCoreBuilder on or off for the project chosen in a workbench object contribution.
 * selectionChanged stores the first selected element when it is a project and shows the action
 * checked when the builder is already listed in the project description. run flips the builder,
 * writes the description back, and schedules a clean build only after removing the builder.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.resources.WRCoreBuilder;
import com.cyderex.ide.ui.jobs.CleanBuildJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class EnableScriptValidationAction.
 */
public class EnableScriptValidationAction implements IObjectActionDelegate {

	/** The project. */
	private IProject project;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The field is reset first, so a selection that is not a project leaves no earlier project
		// stored.
		project = null;
		if (selection == null) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IProject) {
				project = (IProject) obj;
				// An inaccessible project, one that is closed or missing, gives no readable
				// description, so the action is shown unchecked and disabled.
				if (project.isAccessible()) {
					action.setEnabled(true);
					try {
						IProjectDescription description = project
								.getDescription();
						action.setChecked(WRCoreBuilder
								.isBuilderPresent(description));
					} catch (CoreException e) {
						WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
					}
				} else {
					action.setChecked(false);
					action.setEnabled(false);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		try {
			IProjectDescription description = project.getDescription();
			// The state is captured before the change, so the check below still knows whether the
			// builder has just been removed.
			boolean builderPresent = WRCoreBuilder.isBuilderPresent(description);
			if (builderPresent) {
				WRCoreBuilder.removeBuilder(description);
			}
			else {
				WRCoreBuilder.addBuilder(description);
			}
			// Edits to the description object take effect only once it is written back; the null
			// argument means no progress monitor.
			project.setDescription(description, null);
            // For example, when the builder was present it is now removed and a CleanBuildJob
            // follows; adding the builder schedules nothing here.
            if (builderPresent) {
                new CleanBuildJob(project).schedule();
            }
		} catch (CoreException e) {
            WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
	}

}
