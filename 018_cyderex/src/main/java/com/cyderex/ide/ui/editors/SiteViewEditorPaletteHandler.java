/*
 * Limits the graph editor's palette to unit types enabled for the "SiteView" view type; unlike the
 * service view handler, it makes no operation check.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IUnitType;

public final class SiteViewEditorPaletteHandler extends AbstractWebViewEditorPaletteHandler {

    /**
     * Constructor
     * 
     * @param graphEditor
     *            the graph editor
     */
    public SiteViewEditorPaletteHandler(MFGraphEditor graphEditor) {
        super(graphEditor);
    }

    @Override
	protected final boolean isEnabled(IUnitType unitType) {
		return unitType.isEnabledForViewType("SiteView");
	}
    
    
}
