package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * An import wizard for CydeRex projects.
 */
public class WR5ImportProjectWizard extends Wizard implements IImportWizard {

	private WR5ImportProjectWizardPage mainPage;

	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public void addPages() {
		super.addPages();
		// mainPage is only created in init, so the workbench must call init before addPages or a
		// null page would be added.
		addPage(mainPage);
	}

	/*
	 * (non-Javadoc) Method declared on IWorkbenchWizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		setWindowTitle("CydeRex Import Project Wizard");
		setNeedsProgressMonitor(true);
		setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		mainPage = new WR5ImportProjectWizardPage("CydeRex Project", currentSelection);
	}

	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public boolean performFinish() {
		// importProject always returns true, so the wizard closes as soon as the job is scheduled.
		return mainPage.importProject();
	}

}
