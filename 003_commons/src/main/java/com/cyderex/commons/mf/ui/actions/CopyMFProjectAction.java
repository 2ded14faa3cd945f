/*
 * Copies the selected workspace project through the IDE copy-project flow and remembers the new
 * project so callers can read it after run. run asks for the new name and location, lets model
 * providers confirm the resource change, then copies inside a workspace operation under a
 * cancellable progress dialog. After a completed copy with no error status it looks up the new
 * project by name and keeps it only if it is accessible; an error status is shown instead and then
 * cleared.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.IResourceChangeDescriptionFactory;
import org.eclipse.core.resources.mapping.ResourceChangeValidator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.CopyProjectAction;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;

public class CopyMFProjectAction extends CopyProjectAction {

	/**
	 * Set only at the end of a successful run; an early return leaves it unchanged, so it can
	 * still hold the project from an earlier run.
	 */
	private IProject newProject;

	public CopyMFProjectAction(IShellProvider shellProvider) {
		super(shellProvider);
	}

	@Override
	public void run() {
		errorStatus = null;
		// Only the first selected resource is used, and it must be a project.
		final IProject project = (IProject) getSelectedResources().get(0);
		// Null when the user cancels; otherwise index 0 holds the new name and index 1 the
		// location string.
		Object[] destinationPaths = queryDestinationParameters(project);
		if (destinationPaths == null)
			return;
		final String newName = (String) destinationPaths[0];
		final IPath newLocation = new Path((String)destinationPaths[1]);
		if (!validateCopy(shellProvider.getShell(), project, newName, getModelProviderIds()))
			return;
		boolean completed = doCopy(project, newName, newLocation);
		if (!completed)
			return;

		if (errorStatus != null) {
			ErrorDialog.openError(shellProvider.getShell(),
				getErrorsTitle(), null, errorStatus);
			errorStatus = null;
		} else {
			newProject = ResourcesPlugin.getWorkspace()
				.getRoot().getProject(newName);
			if (!newProject.isAccessible())
				newProject = null;
		}
	}

	public IProject getNewProject() {
		return newProject;
	}

	protected static boolean validateCopy(Shell shell, IProject project, String newName, String[] modelProviderIds) {
		IResourceChangeDescriptionFactory deltaFactory = ResourceChangeValidator.getValidator().createDeltaFactory();
		// The delta models a copy to the new name only; the chosen location plays no part in this
		// check.
		deltaFactory.copy(project, new Path(newName));
		return IDE.promptToConfirm(shell, "Confirm Copy",
			NLS.bind("Copying project {0} may have undesirable side effects.", project.getName()),
			deltaFactory.getDelta(), modelProviderIds, false);
	}

	private boolean doCopy(final IProject project, final String projectName,
			final IPath newLocation) {
		// A CoreException is logged and swallowed here, so the dialog sees a normal finish and
		// doCopy returns true; run then finds no accessible project under the new name and
		// newProject becomes null.
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			public void execute(IProgressMonitor monitor) {
				// Progress is split into 100 units: 50 for building the description and 50 for the
				// copy itself.
				monitor.beginTask("Copying project", 100);
				try {
					if (monitor.isCanceled())
						throw new OperationCanceledException();
					IProjectDescription newDescription = createDescription(
							project, projectName, newLocation);
					monitor.worked(50);
					// FORCE lets the copy proceed even when resources are out of sync with the
					// local file system.
					project.copy(newDescription, IResource.FORCE | IResource.SHALLOW, monitor);
					monitor.worked(50);
				} catch (CoreException e) {
					Logs.logError(e, "Unable to copy project", MFUIPlugin.getDefault().getBundle());
					return;
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Runs forked and cancellable; WorkspaceModifyOperation turns an
			// OperationCanceledException into InterruptedException, which lands in the first catch
			// below.
			new ProgressMonitorDialog(shellProvider.getShell()).run(true, true,
					op);
			return true;
		} catch (InterruptedException e) {
			// A cancelled copy returns false, so run ends without showing errors or setting
			// newProject.
			return false;
		} catch (InvocationTargetException e) {
			// Any other failure escapes wrapped in InvocationTargetException and is shown to the
			// user before returning false.
			ExceptionDialog.openException(shellProvider.getShell(),
					"Copy Error", "Unable to copy project", e);
			return false;
		}
	}
}
