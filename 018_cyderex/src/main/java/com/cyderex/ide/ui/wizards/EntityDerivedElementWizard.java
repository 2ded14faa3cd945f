/*
 * Builds a one-page wizard for a derived entity. addPages creates a condition page, seeds it with
 * a pre-query naming the current entity's super entity under the first reserved alias, and
 * recomputes its result; performFinish defers to that page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

/**
 * Wizard for create a new derived entity
 */
public class EntityDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;
	
	/**
	 * Constructor
	 *
	 */
	public EntityDerivedElementWizard() {
		setWindowTitle("Derived Entity Wizard");
	}
	
	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext());
		IEntity currentEntity = (IEntity) lastPage.getWebMLElement();
		IEntity superEntity = currentEntity.getGeneralization().getSuperEntity();
		// For a super entity whose id is E1 this gives "E1(as " plus the first reserved alias plus
		// ")".
		String preQuery = superEntity.valueOf("@id") + "(as " + DerivationTreeManager.RESERVED_ALIAS[0] + ")";
		lastPage.setPreQuery(preQuery);
		lastPage.recomputeCurrentResult();
		addPage(lastPage);
	}

	/**
	 * @return false in case of problems
	 */
	public boolean performFinish() {
		return lastPage.performFinish();
	}
	
}
