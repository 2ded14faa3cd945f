/*
 * Generates model documentation as a background job, either for the model behind the active multi
 * editor or in bulk mode without one. A subclass-made GenerationActionProvider carries the model
 * file, model id and job class; it is rebuilt on each selection change, and its presence sets the
 * action's enablement. Export resolves the root element from the open model or by reading the
 * file, then lets the provider create the job. createNewModelJob asks for settings through a
 * dialog when none are passed, turns skipped XPaths into skipped elements, and builds and
 * schedules the job by reflection. runGenerationJob takes given settings and blocks under a busy
 * cursor until jobs of that class end.
 */
package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractGenerateModelDocAction implements
		IWorkbenchWindowActionDelegate {

	/**
	 * Null until updateGenerationActionProvider finds a multi editor or runs in bulk mode; run
	 * does nothing while it is null.
	 */
	private GenerationActionProvider generationActionProvider;

	private Shell fCurrentShell;

	private final boolean bulk;

	protected AbstractGenerateModelDocAction(boolean bulk) {
		this.bulk = bulk;
	}

	/**
	 * Holds the inputs for one generation. Concrete providers can call createNewModelJob from
	 * createJob as the shared path to a scheduled job.
	 */
	public static abstract class GenerationActionProvider {
		public final String generatioName;

		public final String modelId;

		public final IFile fileModel;

		public final String currentUser;

		public final Class<? extends AbstractGenerateModelDocJob> generateModelDocJobClass;

		private final boolean bulk;

		public GenerationActionProvider(String generatioName,
				IFile fileModel,
				String modelId,
				String currentUser,
				Class<? extends AbstractGenerateModelDocJob> generateModelDocJobClass,
				boolean bulk) {
			this.bulk = bulk;
			this.generatioName = generatioName;
			this.modelId = modelId;
			this.fileModel = fileModel;
			this.currentUser = currentUser;
			this.generateModelDocJobClass = generateModelDocJobClass;
		}

		public abstract ModelDocDialog.AvailableViews<? extends IMFRootElement> getAvailableViews();

		public final boolean isBulk() {
			return bulk;
		}

		public abstract AbstractGenerateModelDocJob createJob(
				GenerationSettings generationSettings,
				Shell shell,
				IMFRootElement rootElementProject)
				throws IOException;

		protected abstract ModelDocDialog createModelDocDialog(Shell shell);

		protected static AbstractGenerateModelDocJob createNewModelJob(
				GenerationActionProvider generationActionProvider,
				IMFRootElement rootElementProject,
				GenerationSettings generationSettings,
				Shell shell) throws IOException {
			// Only one job of this class runs at a time: if the job manager finds any job in this
			// class's family, nothing starts and null is returned.
			Job[] jobs = Job.getJobManager().find(
					generationActionProvider.generateModelDocJobClass);
			if (jobs != null && jobs.length > 0) {
				return null;
			}
			// Null settings mean an interactive run: the dialog opens on the given shell, and
			// cancelling returns null without starting a job.
			if (generationSettings == null) {
				ModelDocDialog modelDocDialog = generationActionProvider.createModelDocDialog(shell);
				if (modelDocDialog.open() != Dialog.OK) {
					return null;
				}
				generationSettings = modelDocDialog.getGenerationSettings();
			}
			Set<IMFElement> elementsToSkip = Sets.newHashSet();
			// Each XPath is evaluated against the root element and every match is skipped; an
			// element matched by several XPaths appears once in the set.
			Set<String> xPathsToSkip = generationSettings != null ? generationSettings.getXPathsToSkip() : null;
			if (xPathsToSkip != null && !xPathsToSkip.isEmpty()) {
				for (String xPath : xPathsToSkip) {
					elementsToSkip.addAll(rootElementProject.selectElements(xPath));
				}
			}
			try {
				// The job class needs a public constructor taking IFile,
				// DefaultGenerationSettings, IMFRootElement, Set and String, so the settings must
				// be a DefaultGenerationSettings at run time. Any reflection or scheduling failure
				// is logged and gives null.
				Constructor<? extends AbstractGenerateModelDocJob> constr = generationActionProvider.generateModelDocJobClass.getConstructor(
						new Class[] { IFile.class, DefaultGenerationSettings.class, IMFRootElement.class, Set.class, String.class });
				AbstractGenerateModelDocJob job = constr.newInstance(
						generationActionProvider.fileModel,
						generationSettings,
						rootElementProject,
						elementsToSkip,
						"ModelDoc");
				job.schedule();
				return job;
			} catch (Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			return null;
		}
	}

	/**
	 * Factory method for creating a generationActionProvider
	 * 
	 * @param multiEditor the multi editor
	 * @param bulk bulk generation flag
	 * @return the generation action provider
	 */
	public abstract GenerationActionProvider createGenerationActionProvider(
			MFMultiEditor multiEditor,
			boolean bulk);

	public final void dispose() {
		generationActionProvider = null;
		fCurrentShell = null;
	}

	public final void init(IWorkbenchWindow window) {
		fCurrentShell = window.getShell();
	}

	public final void run(IAction action) {
		try {
			if (generationActionProvider == null)
				return;
			// Passes null settings, so the generation follows the interactive path with the
			// window's shell.
			exportModelDoc(generationActionProvider, null, fCurrentShell);
		} catch (Throwable e) {
			// Any failure is shown to the user in an exception dialog instead of propagating.
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"Generation Problems", "Unable to generate documentation", e);
		}
	}

	/**
	 * Run generation job with already specified generation settings
	 * @param generationSettings the Generation settings
	 */
	public final AbstractGenerateModelDocJob runGenerationJob(GenerationSettings generationSettings) throws Throwable {
		// Refreshes the shell and provider from the active window and editor, so this works
		// without earlier init or selectionChanged calls.
		init(Workbenches.getActiveWindow());
		updateGenerationActionProvider();
		Assert.isNotNull(generationActionProvider);
		final AbstractGenerateModelDocJob job = exportModelDoc(generationActionProvider, generationSettings, fCurrentShell);
		// A null job fails here with a NullPointerException; exportModelDoc itself returns null
		// when there is no provider or the provider has no model file.
		Preconditions.checkNotNull(job, "Missing job");
		PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InterruptedException {
				// Joins on the job's class as the family, blocking until all jobs of that family
				// finish while the workbench shows a busy cursor.
				Job.getJobManager().join(job.getClass(), new NullProgressMonitor());
			}
		});
		return job;
	}

	/**
	 * Export model doc.
	 * 
	 * @param generationActionProvider	the generation action provider.
	 * @return the asynchronous model generation job
	 * @throws CoreException
	 * @throws MFException
	 * @throws IOException 
	 */
	public static AbstractGenerateModelDocJob exportModelDoc(
			GenerationActionProvider generationActionProvider,
			DefaultGenerationSettings generationSettings)
			throws CoreException, MFException, IOException {
		// Delegates with a null shell.
		return exportModelDoc(generationActionProvider, generationSettings, null);
	}

	private static AbstractGenerateModelDocJob exportModelDoc(
			GenerationActionProvider generationActionProvider, 
			GenerationSettings generationSettings, 
			Shell shell) throws CoreException, MFException, IOException {
		// A missing provider or model file gives no job rather than an error.
		if (generationActionProvider == null || generationActionProvider.fileModel == null) {
			return null;
		}
		IMFRootElement rootElementProject = getRootElementProject(generationActionProvider.fileModel, generationActionProvider.modelId);
		return generationActionProvider.createJob(generationSettings, shell, rootElementProject);
	}

	private static IMFRootElement getRootElementProject(IFile projectFile,
			String modelId) throws MFException, CoreException {
		// An already opened model is reused; otherwise the file is read through the persister
		// registered for the model id.
		IMFRootElement rootElementProject = MFPlugin.getDefault().getModel(
				projectFile);
		if (rootElementProject == null) {
			rootElementProject = MFRegistry.getModelPersister(modelId)
					.readModel(projectFile, null).rootElement;
		}
		return rootElementProject;
	}

	public final void selectionChanged(IAction action, ISelection selection) {
		updateGenerationActionProvider();
		if (action != null) {
			action.setEnabled(generationActionProvider != null);
		}
	}

	public final void updateGenerationActionProvider() {
		// Reset first, so in non-bulk mode with no active multi editor the provider stays null and
		// the action is disabled.
		generationActionProvider = null;
		MFMultiEditor multiEditor = MFUIPlugin.getActiveMultiEditor();
		if (bulk || multiEditor != null) {
			// In bulk mode multiEditor may be null here.
			generationActionProvider = createGenerationActionProvider(multiEditor, bulk);
		}
	}

}
