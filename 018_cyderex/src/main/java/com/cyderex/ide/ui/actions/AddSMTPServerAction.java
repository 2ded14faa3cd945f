/*
 * Creates an SMTP server through NewSMTPServerWizard when a service data providers element is
 * selected. The static runWizard can also be called directly with a given web project, and it
 * returns the id of the created server.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.wizards.NewSMTPServerWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Add an SMTP Server through a wizard.
 */
public class AddSMTPServerAction extends LazySelectionAction {

    public AddSMTPServerAction(IWorkbenchPart part) {
        super(part);
    }
    @Override
    protected final boolean calculateEnabled() {
        IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
        return model instanceof IServiceDataProviders;
    }
    @Override
    public void run() {
        // From the action no web project is passed, and true is passed as selectWhenExecution. The
        // returned id is not used here.
        runWizard(getWorkbenchPart(), null, true);
    }

    public static final String runWizard(IWorkbenchPart part, IWebProject webProject, boolean selectWhenExecution) {
        Shell shell = Workbenches.getActiveShell();
        NewSMTPServerWizard wizard = new NewSMTPServerWizard(part, webProject, selectWhenExecution);
        WizardDialog dialog = new WizardDialog(shell, wizard);
        dialog.create();
        if (dialog.open() == Window.OK) {
            // The id comes from the wizard after OK. Cancelling returns null.
            return wizard.getCreatedNewId();
        }
        return null;
    }

}
