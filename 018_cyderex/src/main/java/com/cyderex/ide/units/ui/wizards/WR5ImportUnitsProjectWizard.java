/*
 * Single-page import wizard for a units project: all work happens in the page, and Finish returns
 * whatever the page's importProject reports, so a false result keeps the wizard open.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This class is the CydeRex Import Units Project wizard.
 */
public class WR5ImportUnitsProjectWizard extends Wizard implements IImportWizard {
	
	private WR5ImportUnitsProjectWizardPage mainPage;
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("CydeRex Import Components Project Wizard");
		setNeedsProgressMonitor(true);
		// Dialog settings are keyed by this class's simple name, so they are kept apart from those
		// of the single-unit import wizard.
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		mainPage = new WR5ImportUnitsProjectWizardPage("CydeRex Components Project", selection);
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
