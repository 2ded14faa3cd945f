/*
 * Two-page wizard for an aggregated attribute: an aggregate selection page, then a condition page,
 * both sharing the wizard context, with finishing handed to the condition page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class AggregatedAttributeDerivedElementWizard extends AbstractSelectionWizard {
	private ConditionDerivedElementWizardPage lastPage;

	public AggregatedAttributeDerivedElementWizard() {
		super();
		setWindowTitle("Aggregated Attribute Derived Element");
	}

	public void addPages() {
		
		
		addPage(new AggregatedAttributeDerivedElementWizardPage(getWizardContext()));			
		
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext());
		addPage(lastPage);
								
	}
	
	@Override
	public boolean performFinish() {
		return lastPage.performFinish();
	}	
	
	

}
