/*
 * Runs a one-page new-project wizard whose page adds an installed-style name check to the standard
 * checks. Finish builds a style project description and creates the project through
 * StyleProjectCreatorHelper, inside a workspace operation run by the wizard's container. The
 * created project stays available through getNewProject.
 */
package com.cyderex.ide.styles.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

/**
 * Creates a style project in the workspace.
 */
public class StyleProjectWizard extends Wizard implements INewWizard {

	private WizardNewProjectCreationPage mainPage;
	private IProject newProject;

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		// This lets the container show progress for the forked operation in performFinish.
		setNeedsProgressMonitor(true);
		setWindowTitle("New CydeRex Style"); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		mainPage = new WizardNewProjectCreationPage("NewStyleProjectPage") { //$NON-NLS-1$
			@Override
			protected boolean validatePage() {
				// The standard name and location checks come first and set their own messages. The
				// installed-style check is reached only for a name they accept.
				if (!super.validatePage()) {
					return false;
				}
				if (StyleProjectCreatorHelper.defaultStyleProjectAlreadyExists(getProjectName())) {
					setErrorMessage("A predefined style with that name already exists."); //$NON-NLS-1$
					return false;
				}
				return true;
			}
		};
		mainPage.setTitle("CydeRex Style Project"); //$NON-NLS-1$
		mainPage.setDescription("Create a CydeRex Style Project in the workspace."); //$NON-NLS-1$
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		final IProject projectHandle = mainPage.getProjectHandle();
		// A null location makes the description use the default location in the workspace.
		URI location = mainPage.useDefaults() ? null : mainPage.getLocationURI();
		final IProjectDescription description = StyleProjectCreatorHelper.createStyleProjectDescription(projectHandle.getName(),
				location);
		try {
			// The run is forked and cancelable. A cancel inside createProject surfaces here as
			// InterruptedException, which keeps the wizard open. A CoreException arrives wrapped
			// in InvocationTargetException and is shown unwrapped.
			getContainer().run(true, true, new WorkspaceModifyOperation() {
				@Override
				protected void execute(IProgressMonitor monitor) throws CoreException {
					StyleProjectCreatorHelper.createProject(description, projectHandle, monitor);
				}
			});
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			ExceptionDialog.openException(getShell(), "Creation Problems", "Unable to create a new style project", //$NON-NLS-1$ //$NON-NLS-2$
					e.getTargetException());
			return false;
		}
		// This is set only after a successful run, so a failed or cancelled Finish leaves
		// getNewProject null.
		newProject = projectHandle;
		return true;
	}

	/** The project created on Finish; null before. */
	public IProject getNewProject() {
		return newProject;
	}
}
