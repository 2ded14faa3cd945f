package com.cyderex.commons.mf.ui.actions;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Builds the selection actions to register for one workbench part (a graph editor).
 */
public interface ISelectionActionFactory {
	public List<SelectionAction> createActions(IWorkbenchPart part);
}
