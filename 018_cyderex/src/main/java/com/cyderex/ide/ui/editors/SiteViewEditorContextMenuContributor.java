/*
 * Accepts a unit type into the site view context menu exactly when it reports being enabled for
 * the "SiteView" view type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.ui.IWorkbenchPart;

public final class SiteViewEditorContextMenuContributor extends AbstractSiteViewEditorContextMenuContributor {
    public SiteViewEditorContextMenuContributor(IWorkbenchPart part) {
        super(part);
    }
    
    @Override
	protected boolean accept(IUnitType unitType) {
        return unitType.isEnabledForViewType("SiteView");
    }
}
