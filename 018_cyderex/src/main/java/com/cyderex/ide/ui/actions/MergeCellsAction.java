/*
 * Merges the selected grid cells with a MergeCellsCommand. The action is enabled only for two or
 * more selected cells whose grandparent is the same IGrid. Running it builds the command, then
 * aborts with an error dialog if the command reports an invalid grid or a non-rectangular
 * selection. Otherwise it updates the viewer and executes the command on the part's command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.commands.MergeCellsCommand;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class MergeCellsAction extends AbstractGridAction {

	public MergeCellsAction(IWorkbenchPart part) {
		super(part);
	}

	protected final boolean calculateEnabled() {
		List selection = getSelectedObjects();
		if (selection.size() < 2) {
			return false;
		}
		IGrid parentGrid = getParentGrid(selection.get(0));
		if (parentGrid == null) {
			return false;
		}
		// Grids are compared by identity. With cells from two different grids selected, for
		// example, the action stays disabled.
		for (int i = 1; i < selection.size(); i++) {
			if (parentGrid != getParentGrid(selection.get(i))) {
				return false;
			}
		}
		return true;
	}

	public void run() {
		List selectedObjs = getSelectedObjects();
		MergeCellsCommand cmd = new MergeCellsCommand(getCells(selectedObjs));
		// The grid check comes before the selection check, so a broken grid is reported first. The
		// dialogs are skipped when no usable display exists, but the merge is still abandoned.
		if (cmd.isInvalidGrid()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			if (display != null && !display.isDisposed()) {
				MessageDialog.openError(display.getActiveShell(),
						"Merge Problems",
						"Unable to merge cells. The grid structure is invalid.");
			}
			return;
		}
		if (cmd.isInvalidSelection()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			if (display != null && !display.isDisposed()) {
				MessageDialog
						.openError(
								display.getActiveShell(),
								"Merge Problems",
								"Unable to merge cells. Selected cells do not compose a rectangular region.");
			}
			return;
		}
		updateEditPartViewer(cmd);
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}

	/**
	 * A cell's grid is its grandparent element. Anything that is not an edit part over an ICell
	 * gives null.
	 */
	protected IGrid getParentGrid(Object selectedObj) {
		if (!(selectedObj instanceof EditPart)) {
			return null;
		}
		Object model = ((EditPart) selectedObj).getModel();
		if (!(model instanceof ICell)) {
			return null;
		}
		ICell cell = (ICell) model;
		if (!(cell.getParentElement().getParentElement() instanceof IGrid)) {
			return null;
		} else {
			return (IGrid) cell.getParentElement().getParentElement();
		}
	}

	/**
	 * The casts depend on calculateEnabled having accepted only cell edit parts. The set collapses
	 * duplicate cells.
	 */
	protected Set<ICell> getCells(List selectedObjects) {
		Set<ICell> cells = new HashSet<ICell>();
		for (Iterator i = selectedObjects.iterator(); i.hasNext();) {
			cells.add((ICell) ((EditPart) i.next()).getModel());
		}
		return cells;
	}

}
