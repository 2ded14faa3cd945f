/*
 * Turns a BPM task into a global task. The new-global-task wizard opens with the task's label as
 * the default file name. A fixed list of the task's attributes is copied into the created file,
 * which is saved, and the project's GlobalTasks folder is refreshed. The task's globalTask
 * attribute is then set to the new global task's UUID through the editor's command stack, so the
 * change can be undone. Control runs from run to _run to extractAsGlobalTask. The task field is
 * read by _run and cleared in its finally block, so each run consumes it once.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.core.gt.GTException;
import com.cyderex.bpm.core.gt.GTPersister;
import com.cyderex.bpm.core.gt.GTRoot;
import com.cyderex.bpm.model.ITask;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.bpm.ui.wizards.NewGTWizard;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;

public class ExtractAsGlobalTaskAction extends LazySelectionAction {
	/**
	 * Task to extract; _run returns at once when it is null and resets it to null after every
	 * attempt.
	 */
	private ITask task;

	public ExtractAsGlobalTaskAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected boolean calculateEnabled() {
		return false;
	}

	public void run() {
		final String extractionLbl = "";
		if ("".equals(extractionLbl))
			_run();
		else
			BusyIndicator.showWhile(MFUIPlugin.getActiveWorkbenchShell()
					.getDisplay(), new Runnable() {
				public void run() {
					_run();
				}
			});
	}

	/**
	 * A null UUID means nothing was created, and the method returns silently. A blank UUID makes
	 * Assert throw, and the Throwable catch turns that, like any other failure, into an
	 * information dialog.
	 */
	public void _run() {
		try {
			if (task == null)
				return;
			String globalTaskUUID = null;
			try {
				globalTaskUUID = extractAsGlobalTask(task);
				if (globalTaskUUID == null)
					return;
				Assert.isTrue(StringUtils.isNotBlank(globalTaskUUID),
						"Empty UUID ref");
			} catch (Throwable e) {
				MessageDialog.openInformation(MFUIPlugin
						.getActiveWorkbenchShell(), getText(),
						"Global Task creation failed"); //$NON-NLS-1$
				return;
			}
			// The attribute change goes through a command rather than being set directly, so it
			// lands on the part's command stack; the editor is attached only when the part is an
			// MFGraphEditor.
			final SetAttributeCommand cmd = new SetAttributeCommand(task,
					"globalTask", globalTaskUUID,
					task.getModelId(), null);
			if (getWorkbenchPart() instanceof MFGraphEditor)
				cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			getWorkbenchPart()
					.getAdapter(CommandStack.class).execute(cmd);
		} finally {
			this.task = null;
		}
	}

	/**
	 * Opens the wizard as a modal dialog on the active shell. It returns null when the wizard
	 * reports no created file, otherwise the UUID of the saved global task root.
	 */
	private static final String extractAsGlobalTask(ITask task)
			throws GTException {
		if (task == null)
			return null;
		final IProject project = MFPlugin.getDefault().getFile(
				task.getRootElement()).getProject();
		final IWorkbench workbench = MFUIPlugin.getDefault().getWorkbench();
		final NewGTWizard wizard = new NewGTWizard();
		wizard.setDefaultFileName(BPMElementLabelProvider.INSTANCE.getText(task));
		wizard.init(workbench, new StructuredSelection(project));
		final WizardDialog dialog = new WizardDialog(MFUIPlugin
				.getActiveWorkbenchShell(), wizard);
		dialog.create();
		// Enlarges the dialog to at least 500 by 500 while keeping larger sides; a default of 420
		// by 600 becomes 500 by 600.
		final Point defaultSize = dialog.getShell().getSize();
		dialog.getShell().setSize(Math.max(500, defaultSize.x),
				Math.max(500, defaultSize.y));
		workbench.getHelpSystem().setHelp(dialog.getShell(),
				"org.eclipse.ui.new_wizard_shortcut_context");
		dialog.open();
		dialog.setBlockOnOpen(true);
		final IFile createdFile = wizard.getCreatedFile();
		if (createdFile == null)
			return null;
		// loadGT returns a pair whose first member is the global task root that is filled and
		// saved below.
		final GTRoot gtRoot = GTPersister.loadGT(createdFile).first;
		for (String attribute : new String[] { "code", "execution",
				"defaultName", "nextActivityNote", "distributionPolicy",
				"leavePolicy", "processingTimeDays", "processingTimeHours",
				"processingTimeMinutes", "processingTimeSeconds",
				"waitTimeDays", "waitTimeHours", "waitTimeMinutes",
				"waitTimeSeconds" }) {
			// Each attribute is read from the task through the XPath "@name" and stored on the
			// global task under the same name.
			gtRoot.setValue(attribute, task.valueOf("@" + attribute)); //$NON-NLS-1$
		}
		GTPersister.saveGT(gtRoot, createdFile, null);
		try {
			// Refreshes the GlobalTasks folder one level deep so the new file shows up; a
			// CoreException is only logged and the UUID is still returned.
			IFolder folder = (IFolder) project.findMember("GlobalTasks");
			folder.refreshLocal(IResource.DEPTH_ONE, null);
		} catch (CoreException e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
		return gtRoot.getUUID();
	}
}
