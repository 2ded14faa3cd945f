/*
 * Creates a new workspace project prepared for components. One page collects the name and
 * location. performFinish checks the name, then runs a workspace operation that creates and opens
 * the project, adds three natures, and writes .classpath, plugin.xml, META-INF/MANIFEST.MF,
 * build.properties and the Units, ValidationRules and src folders. plugin.xml and the manifest
 * come from resource templates beside this class, with #ProjectName# replaced by the project name
 * and the manifest's #ExecutionEnvironment# replaced by a line chosen from the installed Java
 * runtimes. The created project is cached in newProject, which marks success and is what
 * getNewProject returns.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.wizards.AbstractNewProjectWizard;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class UnitsProjectWizard extends Wizard implements INewWizard {

	private WizardNewProjectCreationPage mainPage;
	private IProject newProject;
	/**
	 * Passed to the page in addPages; it is null when the no-argument constructor is used.
	 */
	private String initialProjectName;

	public UnitsProjectWizard() {
		this(null);
	}
	public UnitsProjectWizard(String initialProjectName) {
		this.initialProjectName = initialProjectName;
	}

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		// Lets the container run in createNewProject show progress.
		setNeedsProgressMonitor(true);
		setWindowTitle("New CydeRex Components Project"); //$NON-NLS-1$
		setDefaultPageImageDescriptor(UnitsImages
				.getDescriptor(UnitsImages.Key.ADD_UNITS_PROJECT_WIZBAN));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages() {
		super.addPages();
		mainPage = new WizardNewUnitsProjectCreationPage("NewProjectPage"); //$NON-NLS-1$
		mainPage.setTitle("CydeRex Components Project"); //$NON-NLS-1$
		mainPage.setDescription("Create a CydeRex Components Project in the workspace."); //$NON-NLS-1$
		mainPage.setInitialProjectName(initialProjectName);
		addPage(mainPage);
	}

	/*
	 * (non-Javadoc) Method declared on IWizard
	 */
	public boolean performFinish() {
		// When the shared name check returns false, nothing is created and the wizard stays open.
		if (!AbstractNewProjectWizard.checkInsensitiveCaseProjectName(mainPage.getProjectName()))
			return false;
		// Success is judged by the cached newProject, which createNewProject sets only after the
		// operation completes without error.
		createNewProject();
		if (newProject == null) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a new project resource with the selected name.
	 * <p>
	 * In normal usage, this method is invoked after the user has pressed Finish
	 * on the wizard; the enablement of the Finish button implies that all
	 * controls on the pages currently contain valid values.
	 * </p>
	 * <p>
	 * Note that this wizard caches the new project once it has been
	 * successfully created; subsequent invocations of this method will answer
	 * the same project resource without attempting to create it again.
	 * </p>
	 * 
	 * @return the created project resource, or <code>null</code> if the project
	 *         was not created
	 */
	private IProject createNewProject() {
		if (newProject != null)
			return newProject;

		// get a project handle
		final IProject newProjectHandle = mainPage.getProjectHandle();

		// get a project descriptor
		URI location = null;
		// A null location, kept when the page uses the defaults, places the project in the
		// workspace default location.
		if (!mainPage.useDefaults()) {
			location = mainPage.getLocationURI();
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IProjectDescription description = workspace
				.newProjectDescription(newProjectHandle.getName());
		description.setLocationURI(location);

		// create the new project operation
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor)
					throws CoreException {
				createProject(description, newProjectHandle, monitor);
			}
		};

		// run the new project creation operation
		try {
			// Runs forked and cancelable. Cancellation returns null, so performFinish returns
			// false and the wizard stays open.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return null;
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof CoreException) {
				// A case-variant conflict gets its own message naming the project. Any other
				// CoreException goes to the exception dialog.
				if (((CoreException) t).getStatus().getCode() == IResourceStatus.CASE_VARIANT_EXISTS) {
					MessageDialog
							.openError(
									getShell(),
									"Creation Problems",
									NLS
											.bind(
													"The underlying file system is case insensitive. There is an existing project which conflicts with ''{0}''.",
													newProjectHandle.getName()));
				} else {
					ExceptionDialog.openException(getShell(), "Creation Problems",
							"Unable to create a new components project", t);
				}
			} else {
				// CoreExceptions are handled above, but unexpected
				// runtime exceptions and errors may still occur.
				UnitsPlugin
						.getDefault()
						.getLog()
						.log(
								new Status(IStatus.ERROR, "com.cyderex.ide.units", 0,
										t.toString(), t));
				MessageDialog.openError(getShell(), "Creation Problems",
						NLS.bind("Internal error: {0}", t.getMessage()));
			}
			return null;
		}

		newProject = newProjectHandle;

		return newProject;
	}

	/**
	 * Steps must run in order: the project is created and opened before natures are added or files
	 * written.
	 */
	public static void createProject(IProjectDescription description,
			final IProject projectHandle, IProgressMonitor monitor)
			throws CoreException, OperationCanceledException {
		try {
			// The 9000 units of work split as 1000 each for create, open, .classpath, plugin.xml,
			// META-INF, the manifest, build.properties and src, plus 500 each for Units and
			// ValidationRules.
			monitor.beginTask("", 9000);

			projectHandle.create(description, new SubProgressMonitor(monitor,
					1000));

			// Cancellation is checked after create, after open and at the end. The workspace
			// operation turns the OperationCanceledException into InterruptedException, which
			// createNewProject handles by returning null.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			projectHandle.open(IResource.BACKGROUND_REFRESH,
					new SubProgressMonitor(monitor, 1000));

			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

			// Natures are added before any file is written, and each one needs its own
			// setDescription call.
			addAllNatures(projectHandle);

			IFile classpathFile = projectHandle.getFile(".classpath");
			// .classpath is copied unchanged from the classpath.xml resource next to this class.
			classpathFile.create(UnitsProjectWizard.class.getResourceAsStream(
					"classpath.xml"), true, new SubProgressMonitor(monitor,
					1000));

			IFile pluginFile = projectHandle.getFile("plugin.xml");
			String pluginFileContent = IOUtils
					.toString(UnitsProjectWizard.class
							.getResourceAsStream("eclipsePlugin.xml"));
			pluginFile.create(IOUtils.toInputStream(StringUtils.replace(
							pluginFileContent,"#ProjectName#",projectHandle.getName())), 
					true, new SubProgressMonitor(monitor,
					1000));

			IFolder folder = projectHandle.getFolder("META-INF");
			folder.create(true, true, new SubProgressMonitor(monitor, 1000));
			IFile manifestFile = folder.getFile("MANIFEST.MF");
			String manifestFileContent = IOUtils
					.toString(UnitsProjectWizard.class
							.getResourceAsStream("eclipseMANIFEST.MF"));
			
			boolean java16Available = false;
			boolean java15Available = false;
			// Looks for JavaSE-1.6 and J2SE-1.5 environments that have at least one compatible VM.
			// 1.6 wins when both are found. If neither is found, the placeholder is replaced by an
			// empty string, so no Bundle-RequiredExecutionEnvironment line is written.
			for (IExecutionEnvironment env : JavaRuntime
					.getExecutionEnvironmentsManager()
					.getExecutionEnvironments()) {
				if ("JavaSE-1.6".equals(env.getId()) 
						&& env.getCompatibleVMs().length > 0) {
					java16Available = true;
				} else if ("J2SE-1.5".equals(env.getId()) 
						&& env.getCompatibleVMs().length > 0) {
					java15Available = true;
				}
			}
			StringBuilder execEnv = new StringBuilder();
			if (java16Available) {
				execEnv.append("Bundle-RequiredExecutionEnvironment: JavaSE-1.6");
				execEnv.append(System.getProperty("line.separator"));
			} else if (java15Available) {
				execEnv.append("Bundle-RequiredExecutionEnvironment: J2SE-1.5");
				execEnv.append(System.getProperty("line.separator"));
			}
			
			manifestFileContent = StringUtils.replace(manifestFileContent,
							"#ProjectName#",projectHandle.getName());
			manifestFileContent = StringUtils.replace(manifestFileContent,
							"#ExecutionEnvironment#", execEnv.toString());
			
			manifestFile.create(IOUtils.toInputStream(manifestFileContent), 
					true, new SubProgressMonitor(monitor, 1000));

			IFile buildPropsFile = projectHandle.getFile("build.properties");
			String buildPropsFileContent = IOUtils
					.toString(UnitsProjectWizard.class
							.getResourceAsStream("eclipseBuild.properties"));
			buildPropsFile.create(IOUtils
					.toInputStream(buildPropsFileContent), true,
					new SubProgressMonitor(monitor, 1000));

			// Units folder
			folder = projectHandle.getFolder("Units");
			folder.create(true, true, new SubProgressMonitor(monitor, 500));

			// ValidationRules folder
			folder = projectHandle.getFolder("ValidationRules");
			folder.create(true, true, new SubProgressMonitor(monitor, 500));

			// src folder
			folder = projectHandle.getFolder("src");
			folder.create(true, true, new SubProgressMonitor(monitor, 1000));

			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Each nature is added only when missing, so repeated calls change nothing. The order is the
	 * units nature, then Java, then the PDE plugin nature.
	 */
	public static final void addAllNatures(IProject projectHandle)
			throws CoreException {

		if (!projectHandle
				.hasNature("com.cyderex.ide.units.wrunitsnature")) {
			addNatureToProject(projectHandle,
					"com.cyderex.ide.units.wrunitsnature");
		}

		if (!projectHandle.hasNature("org.eclipse.jdt.core.javanature")) {
			addNatureToProject(projectHandle,
					"org.eclipse.jdt.core.javanature");
		}

		if (!projectHandle.hasNature("org.eclipse.pde.PluginNature")) {
			addNatureToProject(projectHandle,
					"org.eclipse.pde.PluginNature");
		}
	}

	/**
	 * Adds a nature to a project.
	 * 
	 * @param proj
	 *            The project
	 * @param natureId
	 *            The ID of the nature
	 * @throws CoreException
	 *             If the call to IProject.setDescription fails.
	 */
	private static final void addNatureToProject(IProject proj, String natureId)
			throws CoreException {
		IProjectDescription description = proj.getDescription();
		String[] prevNatures = description.getNatureIds();
		// Appends the id after the existing ones; for example, two existing natures give an array
		// of three with natureId last. Duplicates are not checked here, so callers use hasNature
		// first, as addAllNatures does.
		String[] newNatures = new String[prevNatures.length + 1];
		System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
		newNatures[prevNatures.length] = natureId;
		description.setNatureIds(newNatures);
		proj.setDescription(description, null);
	}

	/**
	 * Returns null until a finish has created the project.
	 */
	public IProject getNewProject() {
		return this.newProject;
	}

}
