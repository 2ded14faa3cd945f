/*
 * Two-page wizard that first picks an imported attribute and then edits a condition; finishing is
 * delegated to the condition page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class ImportedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;

	public ImportedAttributeDerivedElementWizard() {
		setWindowTitle("Complex Imported Attribute");
	}

	@Override
	public void addPages() {
		addPage(new ImportedAttributeDerivedElementWizardPage(getWizardContext()));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext());
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
