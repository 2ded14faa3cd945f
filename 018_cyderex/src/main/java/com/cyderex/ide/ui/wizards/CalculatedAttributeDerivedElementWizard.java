/*
 * Builds the two-page wizard for a calculated attribute: the expression page first, then the
 * condition page, which also performs the finish.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class CalculatedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;

	public CalculatedAttributeDerivedElementWizard() {
		setWindowTitle("Calculated Attribute");
	}
	
	@Override
	public void addPages() {
		addPage(new CalculatedAttributeDerivedElementWizardPage(getWizardContext()));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext());
		addPage(lastPage);
	}
		
	@Override
	public boolean performFinish() {
		// The condition page is kept in a field, so addPages must run before finishing.
		return lastPage.performFinish();
	}
}
