/*
 * Replaces the selected deployment configuration with the project's configuration. The action is
 * enabled only when the selection resolves to an IDeploymentConfiguration. run asks for
 * confirmation, then executes an ImportDeploymentConfigurationCommand on the part's CommandStack,
 * so the change goes through the editor's command history.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.ui.commands.ImportDeploymentConfigurationCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that aims to replace the selected deployment configuration with the
 * deployment configuration of the project.
 * 
 */
public class ImportDeploymentConfigurationAction extends LazySelectionAction {

	public ImportDeploymentConfigurationAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		return SelectionHelper.getModelElement(getSelection(), true) instanceof IDeploymentConfiguration;
	}

	
	public void run() {
		// Cancelling the dialog leaves the model untouched.
		if (!MessageDialog.openConfirm(Workbenches.getActiveShell(),"Deployment Configuration","This configuration will be replaced with the configuration of the project.\nContinue ?")) {
			return;
		}
		
		// The selection is read again here; the cast relies on the same check that
		// calculateEnabled made.
		final ImportDeploymentConfigurationCommand cmd = new ImportDeploymentConfigurationCommand((IDeploymentConfiguration) SelectionHelper.getModelElement(
						getSelection(), true));

		final CommandStack commandStack = getWorkbenchPart()
				.getAdapter(CommandStack.class);
		commandStack.execute(cmd);
	}
}
