/*
 * Wizard page that shows a derivation tree of importable attributes and becomes complete only when
 * the selected node holds an attribute. Its result reports the id of that attribute.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class ImportedAttributeDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {

	public ImportedAttributeDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super("Complex Imported Attribute",
				"Attribute Derivation - Step 2 - Complex imported attribute: Choose the attribute to import into the current entity from the selection tree",
				wizardContext);
	}

	protected boolean canBeCompleteAlways() {
		return true;
	}

	protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {
		NavigatedDerivedElementComposite comp = new NavigatedDerivedElementComposite(getDerivationTreeManager(),
				parent) {
			// The anonymous panel delegates root creation back to the page, so an override of the
			// page's createRootTreeNode also changes the tree.
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return ImportedAttributeDerivedElementWizardPage.this.createRootTreeNode();
			}

			protected void selectionChanged() {
				ImportedAttributeDerivedElementWizardPage.this.setPageComplete(isReady());
			}

			protected boolean isReady() {
				// With no selection the element is null, and null is not an IAttribute, so the
				// page stays incomplete.
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				return elem instanceof IAttribute;
			}

			public Pair<String, Object> getResult() {
				// A null result from the base panel is passed through unchanged.
				Pair<String, Object> sPair = super.getResult();
				if (sPair == null)
					return sPair;
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				// Replaces the second value with the selected element's @id, or null when nothing
				// is selected.
				sPair.second = elem != null ? elem.valueOf("@id") : null;
				return sPair;
			}

		};
		return comp;
	}

	protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
		return getDerivationTreeManager().createImportedAttributeRootTreeNode();
	}

}
