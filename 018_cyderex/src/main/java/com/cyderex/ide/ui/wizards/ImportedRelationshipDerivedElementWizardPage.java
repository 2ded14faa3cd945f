/*
 * Wizard page that shows a tree rooted at the relationship owning the edited element and is
 * complete only when the selected node holds that element's target entity.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class ImportedRelationshipDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {

	public ImportedRelationshipDerivedElementWizardPage(Map<String, Object> wizardContext) {
		super("Imported Relationship",
				"Relationship Derivation - Step 2 - Import an existing relationship chain", wizardContext);
	}

	protected boolean canBeCompleteAlways() {
		return true;
	}

	protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {
		NavigatedDerivedElementComposite comp = new NavigatedDerivedElementComposite(getDerivationTreeManager(),
				parent) {
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return ImportedRelationshipDerivedElementWizardPage.this.createRootTreeNode();
			}

			protected void selectionChanged() {
				ImportedRelationshipDerivedElementWizardPage.this.setPageComplete(isReady());
			}

			protected boolean isReady() {
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				// The edited element must be an IRelationshipRole here, or the cast fails; its
				// target entity is looked up again on each readiness check.
				IEntity tgEnt = DataModelHelper
						.getTargetEntity((IRelationshipRole) ImportedRelationshipDerivedElementWizardPage.this.getWebMLElement());
				// Compares by identity, so only the very entity object returned by the model
				// helper counts as a match.
				if (elem == tgEnt) {
					return true;
				}
				return false;
			}
		};
		return comp;
	}

	protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
		// Needs the edited element's parent to be an IRelationship; the tree starts from that
		// relationship.
		return getDerivationTreeManager().createImportedRelationshipRootTreeNode(
				(IRelationship) getWebMLElement().getParentElement());
	}
}
