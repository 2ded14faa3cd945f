/*
 * Adjusts selection for the web-view editor and creates its connection-filter figure manager.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IOperationUnits;

public class WebViewSelectionHandler extends AbstractWebMLSelectionHandler {

	@Override
	public final IMFElement getParentForSelection(IMFElement elem) {
		elem = super.getParentForSelection(elem);
		// Content-unit and operation-unit containers are skipped by stepping one more level up, so
		// the selection lands on the element holding them.
		if (elem instanceof IContentUnits || elem instanceof IOperationUnits) {
			return elem.getParentElement(); 
		}
		return elem;
	}

	public AlphaFigureManager createAlphaFigureManager(MFGraphEditor graphEditor) {
		// Returns null when ENABLED_F2987 is off, leaving the editor without alpha figure
		// management.
		if (!AlphaFigureManager.ENABLED_F2987) {
			return null;
		}
		return new WebViewAlphaFigureManager(graphEditor);
	}
}
