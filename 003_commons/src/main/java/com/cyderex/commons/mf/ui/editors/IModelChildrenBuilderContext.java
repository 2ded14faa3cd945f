/*
 * Gives child builders the graph editor and its model.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.IMFElement;

public interface IModelChildrenBuilderContext {
	IMFElement getGraphEditorModel();
	MFGraphEditor getGraphEditor();
}
