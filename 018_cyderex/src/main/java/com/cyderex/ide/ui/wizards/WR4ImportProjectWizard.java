package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * An import wizard for CydeRex 4.x projects.
 */
public class WR4ImportProjectWizard extends Wizard implements IImportWizard {

	private WR4ImportProjectWizardPage mainPage;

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
		setWindowTitle("CydeRex 4.x Import Project Wizard");
		setNeedsProgressMonitor(true);
		setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		mainPage = new WR4ImportProjectWizardPage("CydeRex 4.x Project", currentSelection);
	}

	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public boolean performFinish() {
		// The result is whatever importProject returns, which is always true, so the wizard closes
		// even when the import is refused.
		return mainPage.importProject();
	}

}
