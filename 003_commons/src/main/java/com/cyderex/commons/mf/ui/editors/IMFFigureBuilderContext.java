/*
 * Gives figure builders the graph editor's model and the element being drawn.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

public interface IMFFigureBuilderContext {
	IMFElement getGraphEditorModel();
	IMFElement getModel();
}
