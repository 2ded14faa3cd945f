/*
 * Gives a graph editor a DataModelAlphaFigureManager when AlphaFigureManager.ENABLED_F2987 is set
 * and returns null otherwise, so callers must accept null.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

public class DataModelSelectionHandler extends AbstractWebMLSelectionHandler{
	
	/**
	 * {@inheritDoc}
	 */
	public AlphaFigureManager createAlphaFigureManager(MFGraphEditor graphEditor) {
		return !AlphaFigureManager.ENABLED_F2987 ? null : new DataModelAlphaFigureManager(graphEditor);
	}
}
