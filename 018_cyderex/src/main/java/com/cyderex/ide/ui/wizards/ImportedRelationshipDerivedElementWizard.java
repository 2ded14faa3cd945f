/*
 * Two-page wizard that picks an imported relationship chain and then edits a condition, with the
 * condition page switched to the imported-relationship mode; finishing is delegated to that page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

public class ImportedRelationshipDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;

	public ImportedRelationshipDerivedElementWizard() {
		setWindowTitle("Imported Relationship");
	}

	@Override
	public void addPages() {
		addPage(new ImportedRelationshipDerivedElementWizardPage(getWizardContext()));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext()) {
			// Overrides the condition page's preferred mode for this wizard only.
			protected DerivationTreeManager.Mode getPreferredMode() {
				return DerivationTreeManager.Mode.IMPORTED_RELATIONSHIP;
			}
		};
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
