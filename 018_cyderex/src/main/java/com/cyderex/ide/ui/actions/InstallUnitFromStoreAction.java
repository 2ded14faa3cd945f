/*
 * Opens the store's install wizard, limited to unit resources, over the active shell. The action
 * is enabled only while the store core reports the store as enabled.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.ui.wizards.InstallStoreItemWizard;

/**
 * Open a wizard to search and download a unit.
 */
public final class InstallUnitFromStoreAction extends LazySelectionAction {

	public InstallUnitFromStoreAction(MFGraphEditor part) {
		super(part);
		// The class name serves as the action id, so each instance shares one id.
		setId(getClass().getName());
	}

	@Override
	public void run() {
		Wizards.openDialog(Workbenches.getActiveShell(), new InstallStoreItemWizard(
				IItem.ResourceType.UNIT));
	}

	@Override
	protected final boolean calculateEnabled() {
		return StoreCore.getDefault().isStoreEnabled();
	}

}
