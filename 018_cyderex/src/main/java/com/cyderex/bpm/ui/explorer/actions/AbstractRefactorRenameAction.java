/*
 * Adds rename and move support on top of AbstractRefactorAction. Subclasses choose a target in
 * runRefactor and store it with setNewPath. The inherited run then hands over to WorkspaceAction,
 * which executes the runnable built by createOperation. That runnable moves the single action
 * resource to getNewPath with a MoveResourcesOperation run through the workbench operation
 * history, passing along the model provider IDs set on the action. notifyWarningNoUndableOperation
 * is a helper subclasses call before picking a target, and InputDialogValidator checks a typed
 * name against the resource's current folder.
 */
package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.bpm.ui.BPMUIPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.MoveResourcesOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * A <code>Rename</code> refactoring action aware on
 * {@link BusinessModelingNature BPM projects}.
 * 
 */
public abstract class AbstractRefactorRenameAction extends AbstractRefactorAction {

	/**
	 * Builds a new {@link AbstractRefactorRenameAction} instance.
	 * 
	 * @param shellProvider shell provider
	 */
	protected AbstractRefactorRenameAction(IShellProvider shellProvider) {
		// Default label for subclasses that don't pass their own text; MoveAction, for instance,
		// passes "Move..." through the other constructor.
		this(shellProvider,"Rename...");
	}
	
	/**
	 * Builds a new {@link AbstractRefactorRenameAction} instance.
	 * 
	 * @param shellProvider shell provider
	 * @param text a label for this {@link Action}
	 */
	protected AbstractRefactorRenameAction(IShellProvider shellProvider, String text) {
		super(shellProvider,text);
	}

	@Override
	protected String getOperationMessage() {
		return "Renaming:";
	}

	@Override
	protected String getProblemsMessage() {
		return "Problems occurred renaming the selected resource";
	}

	@Override
	protected String getProblemsTitle() {
		return "Rename Problems";
	}

	protected String getOperationLabel() {
		return "Rename Resource";
	}

	/**
	 * Returns true to go on and false when the user cancels. The "don't ask again" choice is
	 * stored per concrete class because the key starts with getClass().getName(), so silencing the
	 * warning for one subclass leaves the others still asking.
	 */
	protected boolean notifyWarningNoUndableOperation() {
		// Dialog settings key for message
		String dialogSettingsKey = getClass().getName() + "_SkipNoUndoMessage";
				IDialogSettings dialogSettings = BPMUIPlugin.getDefault().getRefactorDialogSettings();
		// Check if already skipped
		boolean noNotAskAgain = dialogSettings.getBoolean(dialogSettingsKey);
		if (noNotAskAgain)
			return true;
		
		MessageDialogWithToggle dialog = new MessageDialogWithToggle(
				getRefactorActionShell(), "Format", //$NON-NLS-1$
				null,
				"'Undo' is not supported by this operation. Do you want to continue?", //$NON-NLS-1$
				MessageDialog.WARNING, new String[] {
						IDialogConstants.OK_LABEL,
						IDialogConstants.CANCEL_LABEL }, 1,
						"Don't ask me again", false);
		int result = dialog.open();
		// Index 1 is the Cancel button, which is also the default button. A cancel returns before
		// the toggle is read, so the "don't ask again" choice is saved only when the user goes on.
		if (result == 1)
		{
			return false;
		}
		if (dialog.getToggleState()) 
			dialogSettings.put(dialogSettingsKey, true);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.actions.WorkspaceAction#createOperation(org.eclipse.core
	 * .runtime.IStatus[])
	 */
	protected IRunnableWithProgress createOperation(final IStatus[] errorStatus) {
		return new IRunnableWithProgress() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse
			 * .core.runtime.IProgressMonitor)
			 */
			public void run(IProgressMonitor monitor) {
				IResource[] resources = getActionResources()
						.toArray(new IResource[0]);
				// The move handles exactly one resource; any other count ends the runnable without
				// moving anything and without setting errorStatus.
				if (resources.length != 1)
					return;

				IWorkspaceRoot workspaceRoot = resources[0].getWorkspace()
						.getRoot();
				// If something already sits at the target path, the runnable returns without
				// moving and leaves errorStatus untouched.
				IResource newResource = workspaceRoot.findMember(getNewPath());
				if (newResource != null) {
					return;
				}
				MoveResourcesOperation op = new MoveResourcesOperation(
						resources[0], getNewPath(), getOperationLabel());
				op.setModelProviderIds(getModelProviderIds());
				try {
					PlatformUI
							.getWorkbench()
							.getOperationSupport()
							.getOperationHistory()
							.execute(
									op,
									monitor,
									WorkspaceUndoUtil
											.getUIInfoAdapter(getRefactorActionShell()));
				} catch (ExecutionException e) {
					// Failures go into errorStatus[0], the slot WorkspaceAction reads to report
					// problems. A wrapped CoreException keeps its own status; anything else
					// becomes an ERROR status carrying getProblemsMessage and the exception.
					if (e.getCause() instanceof CoreException) {
						errorStatus[0] = ((CoreException) e.getCause())
								.getStatus();
					} else {
						errorStatus[0] = new Status(IStatus.ERROR,
								"com.cyderex.bpm.ui", getProblemsMessage(), e);
					}
				}
			}
		};
	}

	/**
	 * Simple {@link IInputValidator} implementation
	 * 
	 */
	static class InputDialogValidator implements IInputValidator {
		final IResource resource;
		public final IPath prefix;
		final IWorkspace workspace = MFUIPlugin.getWorkspace();

		/**
		 * Builds a new {@link InputDialogValidator} instance.
		 * 
		 * @param resource
		 */
		public InputDialogValidator(IResource resource) {
			this.resource = resource;
			// Parent path of the resource, so a new name is checked as a sibling: for
			// /P/BusinessObjects/a.bo the prefix is /P/BusinessObjects, and typing b.bo tests
			// /P/BusinessObjects/b.bo.
			this.prefix = resource.getFullPath().removeLastSegments(1);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
		 */
		public String isValid(String newText) {
			// Returns null when the name is acceptable, otherwise the message to show. The
			// unchanged-name check runs first so the current name gets its own message instead of
			// the "already exists" one the last check would give.
			if (resource.getName().equals(newText))
				return "You must use a different name";
			IStatus status = workspace.validateName(newText,
					resource.getType());
			if (!status.isOK())
				return status.getMessage();
			if (workspace.getRoot().exists(prefix.append(newText)))
				return "A resource with that name already exists";
			return null;
		}
	}
}
