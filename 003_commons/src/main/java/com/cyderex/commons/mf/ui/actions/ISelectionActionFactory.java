package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;

/**
 * Builds the selection actions to register for one graph editor.
 */
public interface ISelectionActionFactory {
	public List<SelectionAction> createActions(MFGraphEditor graphEditor);
}
