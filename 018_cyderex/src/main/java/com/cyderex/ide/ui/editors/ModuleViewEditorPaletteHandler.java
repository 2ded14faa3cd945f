/*
 * Limits the palette of the given graph editor to unit types whose isEnabledForViewType check
 * passes for the "ModuleView" view type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IUnitType;

public final class ModuleViewEditorPaletteHandler
extends AbstractWebViewEditorPaletteHandler {

    /**
     * Constructor
     * 
     * @param graphEditor
     *            the graph editor
     */
    public ModuleViewEditorPaletteHandler(MFGraphEditor graphEditor) {
        super(graphEditor);
    }

    @Override
    protected final boolean isEnabled(IUnitType unitType) {

		// Only the view-type flag decides here; no operation check applies, unlike the ServiceView
		// handler.
		return unitType.isEnabledForViewType("ModuleView");
    }
}
