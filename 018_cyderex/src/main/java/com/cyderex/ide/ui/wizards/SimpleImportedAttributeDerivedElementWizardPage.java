/*
 * Shows a derivation tree from which the user picks one attribute to import into the current
 * entity. The page builds its composite inline and takes the tree root from the derivation tree
 * manager's simple-imported-attribute root. Each selection change re-evaluates completeness, which
 * is true only when the selected node's element is an IAttribute. The composite's result keeps the
 * base pair but replaces its second value with the selected element's @id.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class SimpleImportedAttributeDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {
	
	public SimpleImportedAttributeDerivedElementWizardPage(Map<String, Object> wizardConfiguration) {
		super("Simple Imported Attribute", "Attribute Derivation - Step 2 - Simple imported attribute: Choose the attribute to import into the current entity from the selection tree", wizardConfiguration);
	}
	
	protected boolean canBeCompleteAlways() {
		return true;
	}
	
	protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {
		NavigatedDerivedElementComposite comp = new NavigatedDerivedElementComposite(getDerivationTreeManager(), parent) {
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return SimpleImportedAttributeDerivedElementWizardPage.this.createRootTreeNode();
			}
			
			// Every tree selection change recomputes page completeness, so the page's completion
			// state follows the current selection.
			protected void selectionChanged() {
				SimpleImportedAttributeDerivedElementWizardPage.this.setPageComplete(isReady());
			}
			
			// False when nothing is selected, when the node has no element, or when the element is
			// anything other than an attribute.
			protected boolean isReady() {
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				return elem instanceof IAttribute;
			}
			
			// A null base result passes through unchanged; otherwise the first value is kept and
			// the second becomes the selected element's @id, or null if no element is selected.
			public Pair<String, Object> getResult() {
				Pair<String, Object> sPair = super.getResult();
				if (sPair == null) {
					return sPair;
				}
				
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				sPair.second = elem != null ? elem.valueOf("@id") : null;  
				return sPair;
			}
		};
		
		return comp;
	}
	
	/**
	 * The inline composite delegates its root creation here, so the page alone decides which tree
	 * is shown.
	 */
	protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
		return getDerivationTreeManager().createSimpleImportedAttributeRootTreeNode();
	}
}
