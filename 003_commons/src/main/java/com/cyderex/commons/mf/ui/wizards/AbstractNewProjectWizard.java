/*
 * Provides a base wizard that asks for a project name and location on one page, then creates,
 * opens and fills a new workspace project. The platform calls setInitializationData and init
 * before the dialog shows, and addPages builds the main page. performFinish first rejects names
 * that clash with existing projects when case is ignored, then runs createNewProject. That method
 * builds a description with the given natures, lets the subclass adjust it, and runs createProject
 * in a forked, cancelable workspace operation, where the subclass's fillNewProject adds the
 * content.
 */
package com.cyderex.commons.mf.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public abstract class AbstractNewProjectWizard extends Wizard implements
		INewWizard, IExecutableExtension {

	/**
	 * Configuration element of the extension that declared this wizard; setInitializationData
	 * stores it and performFinish passes it to updatePerspective.
	 */
	private IConfigurationElement fConfig;

	private WizardNewProjectCreationPage mainPage;

	/**
	 * Null until createNewProject succeeds. performFinish reads it to tell success from failure,
	 * and once it is set, createNewProject returns it without creating again.
	 */
	private IProject newProject;

	private final String projectName;

	private final String windowTitle;

	private final ImageDescriptor windowImageDescriptor;

	private final String mainPageTitle;

	private final String mainPageDescription;

	private final String[] natures;

	private IWorkbench fWorkbench;

	private final boolean openProjectWhenDone;

	private IStructuredSelection fCurrentSelection;

	public AbstractNewProjectWizard(String projectName,
			ImageDescriptor windowImageDescriptor, String[] natures,
			boolean openProjectWhenDone) {
		super();
		this.projectName = projectName;
		// With projectName "Demo Project", the window title becomes "New Demo Project" and the
		// page description "Create a Demo Project in the workspace."
		this.windowTitle = "New " + projectName;
		this.windowImageDescriptor = windowImageDescriptor;
		this.mainPageTitle = projectName;
		this.mainPageDescription = "Create a " + projectName
				+ " in the workspace.";
		this.natures = natures;
		this.openProjectWhenDone = openProjectWhenDone;
	}

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.fWorkbench = workbench;
		this.fCurrentSelection = currentSelection;
		// Needed because createNewProject runs its operation through the container with a
		// cancelable progress bar.
		setNeedsProgressMonitor(true);
		setWindowTitle(windowTitle);
		setDefaultPageImageDescriptor(windowImageDescriptor);
	}

	/**
	 * Returns the workbench which this wizard uses to create its containers.
	 * 
	 * @return the workbench
	 */
	public final IWorkbench getWorkbench() {
		return fWorkbench;
	}

	/**
	 * Returns the current selection that was used to seed this wizard.
	 * 
	 * @return the current selection, or <code>null</code> if none
	 */
	public final IStructuredSelection getSelection() {
		return fCurrentSelection;
	}

	@Override
	public void addPages() {
		mainPage = new WizardNewProjectCreationPage("NewProjectPage") { //$NON-NLS-1$

			@Override
			public void setPageComplete(boolean complete) {
				super.setPageComplete(complete);
				// Forwards every completion change of the main page to the hook, after the base
				// class has updated the page state.
				notifyPageComplete(complete);
			}

		};

		mainPage.setTitle(mainPageTitle);
		mainPage.setDescription(mainPageDescription);
		addPage(mainPage);
	}

	/**
	 * Empty hook for subclasses. It runs each time the main page's completion flag is set, whether
	 * or not the value changed.
	 */
	protected void notifyPageComplete(boolean complete) {
		// override

	}

	public String getProjectName() {
		// Reads the main page's current text, so addPages must have run first.
		return mainPage.getProjectName();
	}

	@Override
	public boolean performFinish() {
		// Checked before any workspace change, so a clash only shows an error and keeps the wizard
		// open.
		if (!checkInsensitiveCaseProjectName(mainPage.getProjectName()))
			return false;
		BasicNewProjectResourceWizard.updatePerspective(fConfig);
		createNewProject();
		// createNewProject leaves newProject null on cancel or failure, and returning false keeps
		// the dialog open.
		if (newProject == null) {
			return false;
		}

		// fWorkbench comes from init, so init must have been called before finishing.
		if (openProjectWhenDone)
			BasicNewResourceWizard.selectAndReveal(newProject,
					fWorkbench.getActiveWorkbenchWindow());
		return true;
	}

	public static final boolean checkInsensitiveCaseProjectName(
			String name) {
		// Both names are upper-cased, so a new "Demo" matches an existing "DEMO" and the exact
		// check below picks the case-variant message. An existing "Demo" would give the
		// already-exists message instead.
		String projectUpperCaseName = name.toUpperCase();

		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();
		for (IProject project : projects) {
			if (project.getName().toUpperCase().equals(projectUpperCaseName)) {
				boolean insensitiveCase = !project.getName().equals(
						name);
				String msg = "";
				if (insensitiveCase) {
					msg = "There is an existing project that conflicts with '"
							+ name
							+ "'.\n"
							+ "A resource exists with a different case: '/"
							+ project.getName() + "'.";
				} else {
					msg = "A project with name '" + name
							+ "' already exists in the workspace.";
				}
				MessageDialog.openError(Workbenches.getActiveShell(),
						"Creation Problems", msg);
				// Stops at the first match after one modal error. Returns true only when no
				// project matches.
				return false;
			}
		}
		return true;
	}

	private IProject createNewProject() {
		if (newProject != null) {
			return newProject;
		}

		// get a project handle
		final IProject newProjectHandle = mainPage.getProjectHandle();

		// get a project descriptor
		URI location = null;
		// When the default location is used, the location stays null, and a null location URI
		// places the project in the workspace's default location.
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationURI();
		}
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace
				.newProjectDescription(newProjectHandle.getName());
		description.setLocationURI(location);

		description.setNatureIds(natures);
		// Runs after the natures are set, so a subclass can still change the natures or other
		// properties before creation.
		configureProjectDescription(description);

		// create the new project operation
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				createProject(description, newProjectHandle, monitor);
			}
		};

		// run the new project creation operation
		try {
			// Forked and cancelable: createProject runs off the UI thread, and its exceptions come
			// back wrapped in InvocationTargetException.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			// Interruption counts as a cancel: no message is shown and newProject stays null.
			return null;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof CoreException) {
				// A case-variant status gets its own message. Other CoreExceptions show their
				// details in an exception dialog.
				if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog
							.openError(
									getShell(),
									"Creation Problems", //$NON-NLS-1$
									NLS.bind(
											"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.", //$NON-NLS-1$  
											newProjectHandle.getName()));
				} else {
					ExceptionDialog.openException(Workbenches.getActiveShell(),
							"Creation Problems",
							"Unable to create a new " + projectName, t);
				}
			} else {
				Logs.logError(t,MFUIPlugin.getDefault().getBundle());
				// CoreExceptions are collected above, but unexpected runtime
				// exceptions and errors may still occur.
				MessageDialog.openError(getShell(), "Creation Problems", //$NON-NLS-1$
						NLS.bind("Internal error: {0}", t.getMessage())); //$NON-NLS-1$
			}
			return null;
		}

		// Reached only when the operation finished without an exception.
		newProject = newProjectHandle;

		return newProject;

	}

	void createProject(IProjectDescription description,
			IProject projectHandle, IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		InputStream inStream = null;
		try {
			// 3000 work units, split evenly into 1000-unit sub-monitors for creating, opening and
			// filling the project.
			monitor.beginTask("", 3000); //$NON-NLS-1$

			projectHandle.create(description,
					new SubProgressMonitor(monitor, 1000));

			// Cancellation is checked once, between creating and opening the project.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			projectHandle
					.open(
							IResource.BACKGROUND_REFRESH,
							new SubProgressMonitor(monitor, 1000));

			fillNewProject(projectHandle, new SubProgressMonitor(monitor, 1000));

		} catch (Throwable e) {
			// Any failure, including the cancel above and errors from fillNewProject, is rethrown
			// as a CoreException whose error status is built from it.
			throw new CoreException(Statuses.getErrorStatus(e,
					e.getLocalizedMessage(), MFUIPlugin.getDefault()
							.getBundle()));
		} finally {
			IOUtils.closeQuietly(inStream);

			// done is in finally, so the monitor is closed even when creation fails.
			monitor.done();
		}

	}

	public IProject getNewProject() {
		return newProject;
	}

	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Only the configuration element is kept; propertyName and data are ignored.
		this.fConfig = config;
	}

	/**
	 * Called inside the workspace operation after the project is created and opened, with a
	 * sub-monitor worth one third of the work. A thrown exception makes createNewProject report
	 * the failure and return null.
	 */
	protected abstract void fillNewProject(IProject newProject,
			IProgressMonitor monitor) throws CoreException;

	/**
	 * Method sent to update the default properties
	 * for the new project.
	 * 
	 * @param description
	 */
	protected abstract void configureProjectDescription(
			IProjectDescription description);

}
