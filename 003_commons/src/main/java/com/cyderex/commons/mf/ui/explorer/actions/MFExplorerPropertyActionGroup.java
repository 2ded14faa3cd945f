/*
 * Adds the workbench Properties dialog action and, for a working set, the Configure action to the
 * explorer context menu. Both go into the group named group.properties, which the main action
 * group creates just before calling this, so that group must already be in the menu. Nothing is
 * added for an empty selection or when the overridable enableContextMenuFor rejects the first
 * element.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public class MFExplorerPropertyActionGroup extends MFExplorerActionGroup {

	private PropertyDialogAction propertyAction;
	private MFExplorerEditWorkingSetAction configureAction;

	public MFExplorerPropertyActionGroup(MFExplorerView view) {
		super(view);
	}

	@Override
	protected final void makeActions() {
		propertyAction = new PropertyDialogAction(
				getExplorerView().getSite(), getExplorerView().getSite().getSelectionProvider());
		propertyAction.setActionDefinitionId("org.eclipse.ui.file.properties");
		configureAction = new MFExplorerEditWorkingSetAction(getExplorerView().getSite().getShell());
	}

	@Override
	public final void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = (IStructuredSelection) this.getContext().getSelection();
		if (selection.isEmpty()) {
			return;
		}
		Object elem= selection.getFirstElement();
		if (!enableContextMenuFor(elem)) {
			return;
		}

		// Properties appears only when the dialog action is both enabled and applicable to this
		// selection.
		if (propertyAction.isEnabled()
				&& propertyAction.isApplicableForSelection(selection)) {
			menu.appendToGroup(
					"group.properties", propertyAction);
		}
		if (elem instanceof IWorkingSet) {
			// Configure edits the working set that is first in the selection when the menu is
			// built.
			configureAction.setWorkingSet((IWorkingSet)elem);	
			menu.appendToGroup("group.properties", configureAction);
		}
	}

	protected boolean enableContextMenuFor(Object elem) {
		return true;
	}
}
