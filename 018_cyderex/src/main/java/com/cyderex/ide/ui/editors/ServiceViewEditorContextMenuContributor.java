/*
 * Accepts a unit type into the service view context menu only when it is an operation and is
 * enabled for the "ServiceView" view type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.ui.IWorkbenchPart;

public final class ServiceViewEditorContextMenuContributor extends
		AbstractWebViewEditorContextMenuContributor {

    public ServiceViewEditorContextMenuContributor(IWorkbenchPart part) {
        super(part);
    }

    @Override
	protected boolean accept(IUnitType unitType) {
		if (unitType.isOperation()
				&& unitType.isEnabledForViewType("ServiceView")) {
			return true;
		}
		return false;
	}

}
