/*
 * Opens Eclipse workbench wizards for UI tests and checks them with JUnit assertions. Each of the
 * three create methods looks up a descriptor by id in the new, import or export registry, asserts
 * that it has an id, description and image, then creates and initialises the wizard and passes it
 * to createWizard. createWizard opens a non-blocking WizardDialog on the active shell and checks
 * the log. The returned WizardInfo keeps the wizard and its dialog together, so a test can drive
 * the shell and later call performFinish. getFirstText finds a usable text field inside a
 * composite.
 */
package com.cyderex.commons.mf.ui.wizards;

import com.cyderex.commons.eclipse.ui.Workbenches;

import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections.Predicate;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

/**
 * Extending Assert lets every method here, including those of the nested class, call the static
 * assertions unqualified.
 */
public class WizardTestHelper extends Assert {

    /**
     * Wizard and its dialog
     */
    public static class WizardInfo {
        public final IWizard wizard;
        public final WizardDialog wizardDialog;

        private WizardInfo(IWizard wizard, WizardDialog wizardDialog) {
            this.wizard = wizard;
            this.wizardDialog = wizardDialog;
        }

        public Shell getShell() {
            return wizardDialog.getShell();
        }
        
        public void performFinish() {
            // Because of &&, close is only attempted when finish succeeds, and the assertion fails
            // if either step returns false; the log is checked only once both have passed.
            assertTrue(wizard.performFinish() && wizardDialog.close());
            LogTestHelper.checkLogFile();
        }
    }

    /**
     * Create a and open wizard for given wizardId,
     * 
     * @param wizardId
     * @param initialSelection
     * @return
     * @throws Exception
     */
    public static WizardInfo createNewWizard(String wizardId, IStructuredSelection initialSelection) throws Exception {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWizardDescriptor wizardDescriptor = workbench.getNewWizardRegistry().findWizard(wizardId);
        // A null descriptor means the id is not registered in this registry, so the test stops
        // here rather than failing later with a NullPointerException.
        assertNotNull(wizardDescriptor);
        testProperties(wizardDescriptor);
        IWorkbenchWizard wizard = wizardDescriptor.createWizard();
        // The wizard is initialised with the workbench and selection before createWizard opens it
        // in a dialog.
        wizard.init(workbench, initialSelection);
        return createWizard(wizard);
    }

    /**
     * Create a and open import wizard for given wizardId,
     * 
     * @param wizardId
     * @param initialSelection
     * @return
     * @throws Exception
     */
    public static WizardInfo createImportWizard(String wizardId, IStructuredSelection initialSelection) throws Exception {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWizardDescriptor wizardDescriptor = workbench.getImportWizardRegistry().findWizard(wizardId);
        assertNotNull(wizardDescriptor);
        testProperties(wizardDescriptor);
        IWorkbenchWizard wizard = wizardDescriptor.createWizard();
        wizard.init(workbench, initialSelection);
        return createWizard(wizard);
    }

    /**
     * Create a and open export wizard for given wizardId,
     * 
     * @param wizardId
     * @param initialSelection
     * @return
     * @throws Exception
     */
    public static WizardInfo createExportWizard(String wizardId, IStructuredSelection initialSelection) throws Exception {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWizardDescriptor wizardDescriptor = workbench.getExportWizardRegistry().findWizard(wizardId);
        assertNotNull(wizardDescriptor);
        testProperties(wizardDescriptor);
        IWorkbenchWizard wizard = wizardDescriptor.createWizard();
        wizard.init(workbench, initialSelection);
        return createWizard(wizard);
    }

    /**
     * Create and open wizard
     * 
     * @param wizard
     * @return
     * @throws Exception
     */
    public static WizardInfo createWizard(IWizard wizard) throws Exception {
        WizardDialog dialog = new WizardDialog(Workbenches.getActiveShell(), wizard);
        // With blocking off, open() returns at once instead of running its own event loop until
        // the dialog closes, so the test can go on to work with the open dialog.
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The log is checked right after opening, so it covers what happened while the dialog and
        // its pages were created.
        LogTestHelper.checkLogFile();
        return new WizardInfo(wizard, dialog);
    }

    /**
     * A wizard registered without a description or image fails here.
     */
    private static void testProperties(IWizardDescriptor wizardDescriptor) {
        assertNotNull(wizardDescriptor.getId());
        assertNotNull(wizardDescriptor.getDescription());
        assertNotNull(wizardDescriptor.getImageDescriptor());
    }

    /**
     * Search first visible, not disposed text
     * 
     * @param comp
     * @return
     */
    public static Text getFirstText(Composite comp) {
        // Matches only Text widgets that are neither disposed nor hidden.
        List<Widget> widgets = WidgetTestHelper.findWidget(Text.class, comp, new Predicate() {
            public boolean evaluate(Object object) {
                if (!(object instanceof Text)) {
                    return false;
                }
                else {
                    Text txt = (Text) object;
                    if (txt.isDisposed() || !txt.isVisible()) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Takes the first match; if nothing matched, get(0) on the empty list throws instead of
        // returning null.
        return (Text) widgets.get(0);
    }
}
