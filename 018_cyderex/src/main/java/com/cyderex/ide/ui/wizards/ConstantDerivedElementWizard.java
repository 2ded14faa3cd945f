/*
 * Two-page wizard: a constant-value page followed by a condition page, both built on the same
 * wizard context. Finishing is delegated to the condition page, so addPages must have set lastPage
 * before performFinish runs.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class ConstantDerivedElementWizard extends AbstractSelectionWizard {
	
	private ConditionDerivedElementWizardPage lastPage;
	public ConstantDerivedElementWizard() {
		setWindowTitle("Constant Derived Element");
	}
	
	public void addPages() {
		addPage(new ConstantDerivedElementWizardPage(getWizardContext()));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext());
		addPage(lastPage);
	}
	
	public boolean performFinish() {
		return lastPage.performFinish();
	}
}
