/*
 * Runs a selection wizard with a single page built from the wizard context and hands finishing to
 * that page, so addPages must run before performFinish.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class SimpleImportedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	private SimpleImportedAttributeDerivedElementWizardPage lastPage;

	public SimpleImportedAttributeDerivedElementWizard() {
		super();
		setWindowTitle("Simple Imported Attribute");
	}

	@Override
	public void addPages() {
		lastPage = new SimpleImportedAttributeDerivedElementWizardPage(getWizardContext());
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}
}
