package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyClassLoader2;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;

/**
 * Abstract super class of actions that pop up a {@link AdapterTemplateWizard}
 * given a {@link IUnit}
 * @see AdapterTemplateWizard
 */
@SuppressWarnings("nls")
public abstract class AbstractAdapterTemplateWizardAction
		extends PluginSelectionAction {

	private boolean DISABLE = false;

	public AbstractAdapterTemplateWizardAction() {
	}

	public String getModelId() {
		return "webml";
	}

	/**
	 * Runs the whole flow for one unit. It returns quietly if the project root has no workspace
	 * file or the deploy folder check fails. It asks before overwriting a template. Then it writes
	 * the generated file, stores its path in the unit through the command stack, and opens it in
	 * an editor.
	 */
	private final void doRun(final IUnit unit,
			final EditPartViewer editPartViewer) throws Exception {
		Shell shell = Workbenches.getActiveShell();
		final IWebProject rootElement =
				(IWebProject) unit.getRootElement();

		IFile file = MFPlugin.getDefault().getFile(rootElement);
		IProject project = null;
		if (file != null) {
			project = file.getProject();
		} else {
			return;
		}
		if (!WorkspaceFileSelectionDialog.checkDeployFolder(project, shell)) {
			return;
		}

		final IFolder deployFolder = project.getFolder("WebContent");
		IFile defaultFile = null;
		// An empty value means the unit has no template yet. Otherwise the value is a path
		// relative to the WebContent folder.
		String filePath =
				unit.valueOf("@" + (getFileAttributeName()));
		if (!"".equals(filePath)) {
			defaultFile = deployFolder.getFile(filePath);
			if (defaultFile != null && defaultFile.exists()) {
				// Index 1 is the No button, which is also the default choice. Choosing it keeps
				// the existing template and stops here.
				if (new MessageDialog(shell, "Template Already Set", null,
						"The unit already has a template set. Would you like to go on and overwrite the existing template with a newly generated one?",
						MessageDialog.QUESTION, new String[] {
						IDialogConstants.YES_LABEL,
						IDialogConstants.NO_LABEL }, 1).open() == 1) {
					return;
				}
			}
		}
		// TODO recuperare il nome e i valori possibili per lo stile del template
		final AdapterTemplateStyle[] availableTemplateStyles =
				getAvailableTemplateStyles();
		final AdapterTemplateStyle defaultTemplateStyle =
				getDefaultTemplateStyle();

		// This anonymous subclass routes page descriptions, help ids and the style set back to
		// this action's overridable methods.
		final AdapterTemplateWizard wizard = new AdapterTemplateWizard(
				getTitle(), deployFolder, defaultFile, rootElement.getDataModel(),
				availableTemplateStyles, defaultTemplateStyle) {

			public String getAdapterTemplateElementsWizardPageDescription() {
				return AbstractAdapterTemplateWizardAction.this.getAdapterTemplateElementsWizardPageDescription();
			}

			public String getWebContentFileWizardPageDescription() {
				return AbstractAdapterTemplateWizardAction.this.getWebContentFileWizardPageDescription();
			}

			public String[] getPageHelpIds() {
				return AbstractAdapterTemplateWizardAction.this.getPageHelpIds();
			}

			// The wizard's own styles go through the hook, so subclasses can add styles that
			// depend on the unit.
			public Set<AdapterTemplateStyle> getAdapterTemplateStyles() {
				Set<AdapterTemplateStyle> adapterTemplateStyles =
					super.getAdapterTemplateStyles();
				adapterTemplateStyles = AbstractAdapterTemplateWizardAction.this.getAdapterTemplateStyles(adapterTemplateStyles, unit);
				return adapterTemplateStyles;
			}

		};
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(unit));

		WizardDialog dialog =
		    new WizardDialog(shell, wizard) {

					protected void configureShell(Shell newShell) {
						super.configureShell(newShell);
						PlatformUI.getWorkbench().getHelpSystem()
								.setHelp(newShell, AdapterTemplateWizard.HELP_ID);
					}

					// Every button is created as non-default, so pressing Enter does not trigger
					// Next or Finish.
					protected Button createButton(Composite parent, int id,
							String label, boolean defaultButton) {
						return super.createButton(parent, id, label, false);
					}

				};

		dialog.setMinimumPageSize(500, 400);
		dialog.create();
		// This must follow create(), because the shell exists only after it.
		dialog.getShell().setDefaultButton(null);
		if (dialog.open() != Window.OK) {
			return;
		}
		IFile targetFile = wizard.getFileTemplate();
		Map<IEntity, Set<IAttribute>> checkedElements = wizard.getCheckedElements();
		Set<AdapterTemplateStyle> adapterTemplateStyles = wizard.getAdapterTemplateStyles();
		// The file is written before the attribute is set. If generation fails, the unit keeps its
		// old value.
		writeFile(targetFile, checkedElements, adapterTemplateStyles);

		String attrName = getFileAttributeName();
		// This drops the project and WebContent segments, the form line 101 resolves against the
		// deploy folder. For example, /Proj/WebContent/tpl/a.template becomes tpl/a.template.
		String fileTemplatePath =
			targetFile.getFullPath().removeFirstSegments(2).toString();
		SetAttributeCommand cmd =
				new SetAttributeCommand(unit, attrName, fileTemplatePath,
						unit.getModelId(), editPartViewer);
		// Without an edit domain the attribute is left unchanged, but the file is still written
		// and opened.
		MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(unit);
		if (editDomain != null) {
			editDomain.getCommandStack().execute(cmd);
		}

		// Resynchronizes the whole deploy folder tree with the file system before the editor
		// opens.
		deployFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
		IWorkbenchWindow window =
			PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();

		IDE.openEditor(page, targetFile);
	}

	/**
	 * Returns the {@link AdapterTemplateStyle}s for this action. This method
	 * adds to the possibilities of the selected style some plus styles.<br>
	 * By default there are no plus styles, so this implementation just returns
	 * <code>adapterTemplateStyles</code>.<br>
	 * Clients may override this method to change the list of supported styles
	 * @param adapterTemplateStyles is the list of supported styles for this
	 *          action
	 * @param unit is the unit for which ask the possible styles
	 * @return the list of styles for this action, which can include plus options
	 * @see AdapterTemplateStyle
	 */
	protected Set<AdapterTemplateStyle> getAdapterTemplateStyles(
			Set<AdapterTemplateStyle> adapterTemplateStyles, IUnit unit) {
		return adapterTemplateStyles;
	}

	/**
	 * Any failure, including errors from the wizard or template engine, is logged and not
	 * rethrown.
	 */
	public final void run() {
		Pair<IUnit, EditPartViewer> pair = getSelectedUnit();
		if (pair == null) {
			return;
		}
		IUnit unit = pair.first;
		EditPartViewer editPartViewer = pair.second;
		if (unit == null || editPartViewer == null) {
			return;
		}
		try {
			doRun(unit, editPartViewer);
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
		}
	}

	/**
	 * Uses the same selection test as run, so the action is enabled exactly when run would act.
	 */
	protected final boolean calculateEnabled() {
		if (getSelectedUnit() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Accepts only a single selected EditPart whose model is an IUnit that isAvailable accepts.
	 * Any other selection gives null.
	 */
	protected final Pair<IUnit, EditPartViewer> getSelectedUnit() {
		if (DISABLE) {
			return null;
		}
		List<?> selection = getSelectedObjects();
		if (selection.isEmpty() || selection.size() > 1) {
			return null;
		}
		if (!(selection.get(0) instanceof EditPart)) {
			return null;
		}
		EditPart editPart = (EditPart) selection.get(0);
		EditPartViewer editPartViewer = editPart.getViewer();
		Object element = editPart.getModel();
		if (element instanceof IUnit) {
			IUnit unit = (IUnit) element;
			if (isAvailable(unit)) {
				return new Pair<IUnit, EditPartViewer>(unit, editPartViewer);
			}
		}
		return null;
	}

	/**
	 * Returns true if the specified unit is available for this action.<br>
	 * <b>Clients must implement this method</b> to assign availability to the
	 * action.
	 * @param unit is the {@link IUnit} requiring the action availability
	 * @return true if the {@link IUnit} is available for this action.
	 */
	protected abstract boolean isAvailable(final IUnit unit);

	/**
	 * Returns the name of the template's file attribute
	 * @return the name of the template's file attribute
	 */
	protected abstract String getFileAttributeName();

	/**
	 * Returns the {@link AdapterTemplateStyle} that has to be set as default style of
	 * the wizard initially
	 * @return the {@link AdapterTemplateStyle} that has to be set as default style of
	 * the wizard initially
	 * @see AdapterTemplateStyle
	 */
	protected abstract AdapterTemplateStyle getDefaultTemplateStyle();

	/**
	 * Returns which is the collection of available {@link AdapterTemplateStyle}s
	 * for this action
	 * @return the collection of available {@link AdapterTemplateStyle}s for this action
	 * @see AdapterTemplateStyle
	 */
	protected abstract AdapterTemplateStyle[] getAvailableTemplateStyles();

	/**
	 * Returns the title of the wizard
	 * @return the title of the wizard
	 */
	protected abstract String getTitle();

	/**
	 * Returns the descriptive string of the web content file wizard page
	 * @return the descriptive string of the web content file wizard page
	 */
	protected abstract String getWebContentFileWizardPageDescription();

	/**
	 * Returns the descriptive string of the adapter template elements wizard page
	 * @return the descriptive string of the adapter template elements wizard page
	 */
	protected abstract String getAdapterTemplateElementsWizardPageDescription();

	protected abstract String[] getPageHelpIds();

	private static final void writeFile(
			final IFile targetFile,
			final Map<IEntity, Set<IAttribute>> checkedElements,
			Set<AdapterTemplateStyle> adapterTemplateStyles) throws Exception {
		Map<String, Set<String>> entities = new HashMap<String, Set<String>>();
		for (IEntity entity : checkedElements.keySet()) {
			Set<String> attrNames = new HashSet<String>();
			// An entity checked with no attributes maps to an empty set.
			for (IAttribute attr : checkedElements.get(entity)) {
				attrNames.add(attr.valueOf("@name"));
			}
			// Entries are keyed by name, so a later entity with the same @name replaces an earlier
			// one.
			entities.put(entity.valueOf("@name"),
					attrNames);
		}
		File builderTemplateFile = getBuilderTemplateFile();
		MFPlugin.mkdirs(targetFile);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wr", new HashMap<Object, Object>());
		params.put("entities", entities);
		params.put("startScriptlet",MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_START_SCRIPTLET_DELIMITER"));
		params.put("endScriptlet",MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_END_SCRIPTLET_DELIMITER"));
		params.put("startExpression",MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_START_EXPRESSION_DELIMITER"));
		params.put("endExpression",MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_END_EXPRESSION_DELIMITER"));

		Set<String> styleNames = new HashSet<String>();
		for (AdapterTemplateStyle style : adapterTemplateStyles) {
			styleNames.add(style.name());
		}
		params.put("styles", styleNames);

		Bundle helpersBundle =
				Platform.getBundle("com.cyderex.generator.helpers");
		URL helpersURL =
				FileLocator.toFileURL(helpersBundle.getEntry("/"));
		params.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());

		runTemplate(targetFile, builderTemplateFile, params);
	}

	/**
	 * The template is evaluated fully into memory before the target is touched. A
	 * TransformException therefore leaves an existing file unchanged.
	 */
	private static void runTemplate(final IFile targetFile,
			File builderTemplateFile, Map<String, Object> params)
			throws CoreException, OperationCanceledException {
		InputStream inStream = null;
		try {
			final GroovyRegistry registry = new GroovyRegistry();
			final ClassLoader threadClassLoader =
					Thread.currentThread().getContextClassLoader();
			final GroovyClassLoader2 groovyClassLoader =
					new GroovyClassLoader2(threadClassLoader);
			GroovyTemplate template =
					registry.getGroovyTemplate(builderTemplateFile, null,
							groovyClassLoader);
			final StringWriter writer = new StringWriter();
			template.evaluate(params, writer);
			String templateResult = writer.toString();
			inStream = IOUtils.toInputStream(templateResult);

			if (targetFile.exists()) {
				// FORCE writes even if the resource is out of sync with the file system.
				// KEEP_HISTORY keeps the previous contents in local history.
				targetFile.setContents(inStream, IResource.FORCE | IResource.KEEP_HISTORY, null);
			} else {
				targetFile.create(inStream, true, null);
			}
		} catch (TransformException e) {
			// Only TransformException is wrapped here; other exceptions propagate unchanged.
			throw new CoreException(new Status(IStatus.ERROR,
					"com.cyderex.ide.ui", 0, "Could not execute "
							+ builderTemplateFile, e));
		} finally {
			// The stream is null when evaluation failed, which closeQuietly accepts.
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * The generator template is read from inside the com.cyderex.ide.ui bundle. An IOException
	 * resolving it is reported as a CoreException.
	 */
	private static File getBuilderTemplateFile() throws CoreException {
		final String path = "Wizards/AdapterTemplate.template";
		try {
			Bundle bundle =
					Platform.getBundle("com.cyderex.ide.ui");
			return new File(FileLocator
					.toFileURL(bundle.getEntry(path)).getFile());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.cyderex.ide.ui", 0,
					"Could not read " + path, e));
		}
	}
}
