/*
 * Declares a helper that creates a model element under a parent, records its changes in the passed
 * redo/undo operations, takes a location and editor, and checks whether a parent accepts it.
 */
package com.cyderex.commons.mf.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import org.eclipse.draw2d.geometry.Point;

public interface IMFCreationCommandHelper {
	public IMFElement executeCreation(IMFElement parentElement, IMFElement model, String centralUnitId, RedoUndoOperations redoUndoOperations);
	public void setLocation(Point location);
	public boolean canAddTo(IMFElement element);
	
	public void setEditor(MFGraphEditor editor);
}
