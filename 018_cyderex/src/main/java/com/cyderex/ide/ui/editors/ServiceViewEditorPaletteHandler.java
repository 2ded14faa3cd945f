/*
 * Restricts the palette of the given graph editor to unit types that are both operations and
 * enabled for the "ServiceView" view type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IUnitType;

public final class ServiceViewEditorPaletteHandler extends
		AbstractWebViewEditorPaletteHandler {

    /**
     * Constructor
     * 
     * @param graphEditor
     *            the graph editor
     */
    public ServiceViewEditorPaletteHandler(MFGraphEditor graphEditor) {
        super(graphEditor);
    }

    @Override
	protected final boolean isEnabled(IUnitType unitType) {
		// Both conditions must hold; a non-operation unit enabled for ServiceView stays hidden.
		if (unitType.isOperation()
				&& unitType.isEnabledForViewType("ServiceView")) {
			return true;
		}
		return false;
	}

}
