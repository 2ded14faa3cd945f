/*
 * Starts the Eclipse IDE workbench with this object as its test harness, so that one unattended
 * run can generate a web app from a CydeRex project once the workbench is up. start creates the
 * display, finds the IDE workbench application in the extension registry and starts it after
 * registering this harness with the workbench's testable object. When the workbench calls
 * runTests, the arguments are read, workspace projects are created, opened and refreshed, and a
 * named deployment plan is run through the project editor's action. The volatile done flag is
 * shared between that call and a helper thread, which clears the wait in generateWebApp only once
 * the scheduler threads have ended.
 */
package com.cyderex.ide.ui;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.ExecutePlanAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * This class controls all aspects of the application's execution
 */
public class WebAppGeneratorApplication implements IApplication, ITestHarness {

	/**
	 * Each flag must match a command-line argument exactly, and its value is the argument right
	 * after it; a flag given as the last argument is ignored.
	 */
	private static final String PROJECT_ARG = "-cyderexProject";

	private static final String PROJECTS_TO_REFRESH_ARG = "-projectsToRefresh";

	private static final String DEPLOYMENT_PLAN_ARG = "-cyderexDeploymentPlan";

	private static final String CYDEREX_VERSION_ARG = "-cyderexVersion";

	private IApplicationContext context;

	private TestableObject testableObject;

	/**
	 * Set by extractArguments from the trimmed value after -cyderexProject; a missing or blank
	 * value stops the run with an IllegalArgumentException.
	 */
	private String projectName;

	/**
	 * Stays null when -projectsToRefresh is absent. StringUtils.split drops empty tokens, so
	 * "a,,b" yields two names, but it keeps spaces around names, which prepareWorkspace trims.
	 */
	private String[] refreshNames;

	/**
	 * Required; it is compared with the name attribute of each DeploymentPlan element in the
	 * project model.
	 */
	private String deploymentPlanName;

	/**
	 * Starts true, so the wait loop in generateWebApp ends at once unless a plan run clears it. It
	 * is volatile because the helper thread writes it while the runTests thread polls it.
	 */
	private volatile boolean done = true;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			Shell shell = new Shell(display, SWT.ON_TOP);
			shell.dispose();
			this.context = context;
			// getApplication returns null when the workbench extension has no usable run class;
			// runApplication then fails on start, and the finally block still disposes the
			// display.
			IApplication application = getApplication();
			Object result = runApplication(application);
			// Any result other than EXIT_OK, such as a restart code, is reported on standard error
			// but is still returned to the launcher.
			if (!IApplication.EXIT_OK.equals(result)) {
				System.err.println("WebAppGeneratorApplication: Unexpected result from running application " + application + ": " + result);
			}
			return result;
		} finally {
			if (display != null) {
				display.dispose();
			}
		}
	}

	/**
	 * Use the registry to get back the IApplication that we want
	 */
	private IApplication getApplication() throws CoreException {
		// Uses the class attribute of the first run child of the first configuration element of
		// the standard IDE workbench application. It returns null when either list is empty or the
		// created object is not an IApplication.
		IExtension extension = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench");
		IConfigurationElement[] elements = extension.getConfigurationElements();
		if (elements.length > 0) {
			IConfigurationElement[] runs = elements[0].getChildren("run");
			if (runs.length > 0) {
				Object runnable = runs[0].createExecutableExtension("class");
				if (runnable instanceof IApplication) {
					return (IApplication) runnable;
				}
			}
		}
		return null;
	}

	/**
	 * Run the application using the testable object
	 */
	private Object runApplication(IApplication application) throws Exception {
		// The harness is registered before the workbench starts, because the workbench reaches
		// runTests through this testable object, and runTests uses the same field.
		testableObject = PlatformUI.getTestableObject();
		testableObject.setTestHarness(this);
		return application.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.testing.ITestHarness#runTests()
	 */
	public void runTests() {
		testableObject.testingStarting();
		testableObject.runTest(new Runnable() {
			public void run() {
				try {
					// The order is required: extractArguments sets the fields that
					// prepareWorkspace and generateWebApp read. Any Throwable is logged with no
					// message instead of escaping, so testingFinished is still reached.
					extractArguments();
					prepareWorkspace();
					generateWebApp();
				} catch (Throwable e) {
					logError(null, e);
				}

			}
		});
		testableObject.testingFinished();
	}

	/**
	 * Every context and command-line argument is logged before any check, so a run that fails
	 * validation still records what it was given.
	 */
	private void extractArguments() {
		StringBuffer sb = new StringBuffer();
		sb.append("Context arguments:");
		sb.append(SystemUtils.LINE_SEPARATOR);
		for (Iterator<?> i = context.getArguments().entrySet().iterator(); i.hasNext();) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			sb.append("    ");
			if (value instanceof Object[]) {
				sb.append(key + "=" + Arrays.asList((Object[]) value));
			} else {
				sb.append(key + "=" + value);
			}
			sb.append(SystemUtils.LINE_SEPARATOR);
		}
		sb.append("Command line arguments:");
		sb.append(SystemUtils.LINE_SEPARATOR);
		String[] args = Platform.getCommandLineArgs();
		for (String arg : args) {
			sb.append("    ");
			sb.append(arg);
			sb.append(SystemUtils.LINE_SEPARATOR);
		}
		logInfo(sb.toString());

		int projectIndex = ArrayUtils.indexOf(args, PROJECT_ARG);
		if (projectIndex != -1 && projectIndex + 1 < args.length) {
			// Example: arguments "-cyderexProject" and " Shop " give projectName "Shop".
			projectName = StringUtils.trim(args[projectIndex + 1]);
		}
		if (StringUtils.isBlank(projectName)) {
			throw new IllegalArgumentException("Unspecified CydeRex project (" + PROJECT_ARG + ")");
		}
		int refreshIndex = ArrayUtils.indexOf(args, PROJECTS_TO_REFRESH_ARG);
		if (refreshIndex != -1 && refreshIndex + 1 < args.length) {
			// Example: "-projectsToRefresh" followed by "core, lib" gives the names "core" and "
			// lib".
			refreshNames = StringUtils.split(args[refreshIndex + 1], ",");
		}
		int deploymentPlanIndex = ArrayUtils.indexOf(args, DEPLOYMENT_PLAN_ARG);
		if (deploymentPlanIndex != -1 && deploymentPlanIndex + 1 < args.length) {
			deploymentPlanName = StringUtils.trim(args[deploymentPlanIndex + 1]);
		}
		if (StringUtils.isBlank(deploymentPlanName)) {
			throw new IllegalArgumentException("Unspecified deployment plan (-deploymentPlan)");
		}
		int versionIndex = ArrayUtils.indexOf(args, CYDEREX_VERSION_ARG);
		if (versionIndex != -1 && versionIndex + 1 < args.length) {
			// The version check runs only when -cyderexVersion is given; the trimmed value must
			// equal the version of the bundle group com.cyderex.ide exactly.
			String wrVersion = StringUtils.trim(args[versionIndex + 1]);
			IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
			String currentVersion = null;
			if (providers != null) {
				for (IBundleGroupProvider provider : providers) {
					for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
						if ("com.cyderex.ide".equals(bundleGroup.getIdentifier())) {
							currentVersion = bundleGroup.getVersion();
						}
					}
				}
			}
			// If no com.cyderex.ide bundle group is found, currentVersion stays null and the
			// check fails. If several are found, the last one wins.
			if (!wrVersion.equals(currentVersion)) {
				throw new IllegalArgumentException("Invalid CydeRex version: expected " + wrVersion + " but got " + currentVersion);
			}
		}
	}

	/**
	 * Projects named on the command line that do not exist are created and opened. Every open
	 * project is then refreshed from disk to infinite depth, so files changed outside the
	 * workbench are seen before the model is opened.
	 */
	private void prepareWorkspace() throws CoreException {
		IProject webProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!webProject.exists()) {
			webProject.create(null);
		}
		if (!webProject.isOpen()) {
			webProject.open(null);
		}
		if (refreshNames != null) {
			for (String refreshName : refreshNames) {
				// Trimming here handles the spaces kept by the split, so " lib" becomes "lib".
				refreshName = refreshName.trim();
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(refreshName);
				if (!project.exists()) {
					project.create(null);
				}
				if (!project.isOpen()) {
					project.open(null);
				}
			}
		}
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.isOpen()) {
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			}
		}
		// The nature check runs last, after the refresh. A project that this method had to create
		// has no nature set here, so it fails the check.
		if (!webProject.hasNature("com.cyderex.ide.wrprojectnature")) {
			throw new IllegalArgumentException("The project " + projectName + " is not a CydeRex project");
		}
	}

	private void generateWebApp() throws WorkbenchException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		// Editors are closed without saving before the perspective switch, so the model editor
		// opened below starts from the file on disk.
		page.closeAllEditors(false);
		workbench.showPerspective("com.cyderex.ide.ui.WRPerspective", window);
		WebProjectEditor editor = null;
		try {
			editor = (WebProjectEditor) IDE.openEditor(page, project.getFile("Model.wr"));
			IWebProject webProject = (IWebProject) editor.getInputModel();
			MFGraphEditor projectEditor = editor.getEditor(editor.getInputModel());
			// The editor for the input model is activated; the action registry and outline page
			// queried below come from this same editor.
			editor.activateEditor(projectEditor);

			IMFElement deploymentPlan = null;
			Set<IMFElement> deploymentPlans = webProject.getElementsByQName("DeploymentPlan");
			// The first plan in the set whose name attribute equals deploymentPlanName is used; if
			// several share that name, the set's iteration order decides.
			for (IMFElement plan : deploymentPlans) {
				if (plan.valueOf("@name").equals(deploymentPlanName)) {
					deploymentPlan = plan;
					break;
				}
			}
			if (deploymentPlan == null) {
				throw new IllegalArgumentException("Deployment plan not found: " + deploymentPlanName);
			}

			// The outline view is shown and activated before its page and tree viewer are used to
			// find the plan's edit part.
			page.showView(IPageLayout.ID_OUTLINE, null, IWorkbenchPage.VIEW_ACTIVATE);
			ActionRegistry actionRegistry = (ActionRegistry) projectEditor.getAdapter(ActionRegistry.class);
			IAction action = actionRegistry.getAction(ExecutePlanAction.class.getName());
			MFGraphContentOutlinePage outlinePage = (MFGraphContentOutlinePage) projectEditor.getAdapter(IContentOutlinePage.class);
			TreeViewer treeViewer = (TreeViewer) outlinePage.getAdapter(EditPartViewer.class);
			Map<?, ?> editPartRegistry = treeViewer.getEditPartRegistry();
			// The viewer's edit part registry maps model elements to edit parts; the action is
			// then run with that plan selected in the outline.
			EditPart editPart = (EditPart) editPartRegistry.get(deploymentPlan);
			outlinePage.setSelection(new StructuredSelection(editPart));
			action.run();
			try {
				// The helper thread below starts five seconds after the plan execution.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
			}
			// Clearing the flag before the helper thread starts means the loop below waits until
			// that thread has joined every scheduler thread alive. The action has started the
			// plan's scheduler thread, if any, before it returned, so it is among them.
			done = false;
			// completes once the jobs schedulers have run their jobs and finalizers
			new Thread() {
				@Override
				public void run() {
					// Only threads alive at this snapshot are joined, one after another; an
					// interrupted join moves on to the next thread, and scheduler threads started
					// later are not waited for.
					for (Thread thread : Thread.getAllStackTraces().keySet()) {
						if (thread instanceof JobsSchedulerThread) {
							try {
								thread.join();
							} catch (InterruptedException e) {
							}
						}
					}
					// Setting the flag here lets the polling loop in generateWebApp return.
					done = true;
				}
			}.start();
		} finally {
			// Editors are closed without saving whether the plan ran or failed; when an exception
			// is thrown, it leaves the method before the wait loop.
			page.closeAllEditors(false);
		}
		// The loop polls every five seconds, so the method can return up to five seconds after the
		// helper thread sets done.
		while (!done) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
			}
		}
	}

	/**
	 * runTests calls this with a null message, so the log entry carries only the throwable.
	 */
	private void logError(String msg, Throwable e) {
		log(IStatus.ERROR, msg, e);
	}

	private void logInfo(String msg) {
		log(IStatus.INFO, msg, null);
	}

	private void log(int severity, String msg, Throwable e) {
		// All entries go to the WRUIPlugin log under the plugin id com.cyderex.ide.ui, with the
		// severity chosen by logError or logInfo.
		WRUIPlugin.getDefault().getLog().log(new Status(severity, "com.cyderex.ide.ui", msg, e));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
	}
}
