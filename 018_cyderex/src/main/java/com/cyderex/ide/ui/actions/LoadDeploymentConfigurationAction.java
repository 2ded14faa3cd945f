/*
 * Replaces the project configuration with the deployment configuration in the current selection.
 * The action is enabled only when the selection's model element is an IDeploymentConfiguration.
 * Running it first asks the user to confirm. It then executes a LoadDeploymentConfigurationCommand
 * on the part's command stack and reports success.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.ui.commands.LoadDeploymentConfigurationCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action loads a deployment configuration.
 * 
 */
public class LoadDeploymentConfigurationAction extends LazySelectionAction {

    public LoadDeploymentConfigurationAction(final IWorkbenchPart workbenchPart) {
        super(workbenchPart);
    }

    @Override
    protected final boolean calculateEnabled() {
        return SelectionHelper.getModelElement(
                getSelection(), true) instanceof IDeploymentConfiguration;
    }

    @Override
    public void run() {
        //confirm the choice
        if (!MessageDialog.openQuestion(Workbenches
                .getActiveShell(), "Deployment Configuration",
                "The configuration of the project will be replaced with the information\n"
                        + "stored in this deployment configuration.\nContinue ?")) {
            // Declining the question leaves the project untouched, and no command is created.
            return;
        }

        //do the job.
        final LoadDeploymentConfigurationCommand cmd = new LoadDeploymentConfigurationCommand(
                (IDeploymentConfiguration) SelectionHelper.getModelElement(
                        getSelection(), true));
        // The command goes through the part's GEF command stack, so the replacement can be undone
        // like any other edit.
        getWorkbenchPart().getAdapter(CommandStack.class)
                .execute(cmd);

        // The confirmation appears only when the executed command is not empty.
        if (!cmd.isEmpty()) {
            MessageDialog.openInformation(Workbenches
                    .getActiveShell(), "Deployment Configuration",
                    "Deployment configuration replaced.");
        }
    }

}
