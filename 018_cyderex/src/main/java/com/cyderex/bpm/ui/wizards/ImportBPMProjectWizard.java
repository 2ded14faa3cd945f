/*
 * Workbench import wizard for an existing BPM project on disk. init sets up its single page and
 * per-class dialog settings, and finishing hands off to that page's importProject.
 */
package com.cyderex.bpm.ui.wizards;

import com.cyderex.bpm.ui.BPMUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class ImportBPMProjectWizard extends Wizard implements IImportWizard {

    private ImportBPMProjectWizardPage mainPage;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        setWindowTitle("BPM Import Project Wizard");
        setNeedsProgressMonitor(true);
        // Settings are keyed by this class's simple name; they hold the page's remembered source
        // directory.
        setDialogSettings(BPMUIPlugin.getDefault().retrieveDialogSettings(
                this.getClass().getSimpleName()));
        mainPage = new ImportBPMProjectWizardPage("BPM Project", selection);
    }

    @Override
    public void addPages() {
        super.addPages();
        addPage(mainPage);
    }

    @Override
    public boolean performFinish() {
        return mainPage.importProject();
    }

}
