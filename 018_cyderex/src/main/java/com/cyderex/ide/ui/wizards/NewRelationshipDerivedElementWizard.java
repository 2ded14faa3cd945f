/*
 * Wizard with a single ConditionDerivedElementWizardPage for deriving a relationship, seeded with
 * a query that leads to the target entity of the page's relationship role. Finishing is delegated
 * to that page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

public class NewRelationshipDerivedElementWizard extends AbstractSelectionWizard  {
	
	private ConditionDerivedElementWizardPage lastPage;

	public NewRelationshipDerivedElementWizard() {
		setWindowTitle("New Relationship");
	}

	@Override
	public void addPages() {
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext());
		
		// The page's element is cast to IRelationshipRole. With no role or no target entity, the
		// pre-query stays empty. Otherwise it reads RESERVED_ALIAS[2] TO <entity @id>(as
		// RESERVED_ALIAS[1]).
		IRelationshipRole role = (IRelationshipRole) lastPage.getWebMLElement();
		IEntity tgEnt = role != null? DataModelHelper.getTargetEntity(role): null;
		String preQuery = "";
		
		if(tgEnt != null) {
			preQuery = new StringBuilder()
					.append(DerivationTreeManager.RESERVED_ALIAS[2])
					.append(" TO ")
					.append(tgEnt.valueOf("@id"))
					.append("(as ")
					.append(DerivationTreeManager.RESERVED_ALIAS[1])
					.append(")").toString();
		}
		
		// The pre-query is set before recomputeCurrentResult so that the recomputed result
		// reflects it.
		lastPage.setPreQuery(preQuery);
		lastPage.recomputeCurrentResult();
		addPage(lastPage);
	}
	
	public boolean performFinish() {
		return lastPage.performFinish();
	}
}
