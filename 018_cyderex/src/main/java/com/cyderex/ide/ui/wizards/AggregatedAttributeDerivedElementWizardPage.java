/*
 * Wizard page whose panel is an aggregate composite over a tree rooted at the aggregated-attribute
 * root node of the page's DerivationTreeManager; page completion follows the composite's
 * readiness.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class AggregatedAttributeDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {

	
	public AggregatedAttributeDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super(
				"AggregatedAttribute", 
				"creating " + AggregatedAttributeDerivedElementWizardPage.class.getSimpleName()+" description", 
				wizardContext);
		
	}


	@Override
	protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {
		NavigatedDerivedElementComposite comp = new AggregateDerivedElementComposite(
				this.getDerivationTreeManager(), 
				parent) {

			// Delegates to the page so that the root node comes from the page's own
			// DerivationTreeManager.
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return AggregatedAttributeDerivedElementWizardPage.this.createRootTreeNode();					
			}			

			// Each time this hook runs, completion is set from isReady, which replaces the value
			// that createControl set from canBeCompleteAlways.
			protected void selectionChanged() {
				AggregatedAttributeDerivedElementWizardPage.this.setPageComplete(this.isReady());
			}			
			
		};
		return comp;

	}

	@Override
	protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
		return this.getDerivationTreeManager().createAggregatedAttributeRootTreeNode();								
	}


}
