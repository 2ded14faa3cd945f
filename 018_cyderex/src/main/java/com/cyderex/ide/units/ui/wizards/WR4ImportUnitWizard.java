/*
 * An import wizard with a single page. init sets up the dialog settings and creates the page, so
 * it must run before addPages. Finish hands the whole import to the page, and the page's result
 * decides whether the wizard closes.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class WR4ImportUnitWizard extends Wizard implements IImportWizard {

	private WR4ImportUnitWizardPage mainPage;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("CydeRex 4.x Import Unit Wizard");
		setNeedsProgressMonitor(true);
		// The settings are keyed by the simple class name, so the page can remember the last
		// source directory between runs.
		setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(
				getClass().getSimpleName()));
		mainPage= new WR4ImportUnitWizardPage("CydeRex 4.x Unit", selection);
	}

	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	public boolean performFinish() {
		// A false result, after cancellation or a reported error, keeps the wizard open.
		return mainPage.importUnit();
	}

}
