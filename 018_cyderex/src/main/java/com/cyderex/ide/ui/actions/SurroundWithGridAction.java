/*
 * Wraps a set of selected cells of one grid in a new nested grid using SurroundWithGridCommand.
 * The action is enabled only when at least two selected edit parts are cells whose parent
 * element's parent is the same grid. run builds the command from the selected cells. If the
 * command reports an invalid grid or a non-rectangular selection, run shows an error dialog and
 * returns without executing.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.ui.grid.commands.SurroundWithGridCommand;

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

public class SurroundWithGridAction extends AbstractGridAction {

	public SurroundWithGridAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		List selection = getSelectedObjects();
		// A single cell or an empty selection is not enough.
		if (selection.size() < 2) {
			return false;
		}

		IGrid parentGrid = getParentGrid(selection.get(0));
		if (parentGrid == null)
			return false;
		for (int i = 1; i < selection.size(); i++) {
			// Grids are compared by identity. A non-cell selection gives null, which never equals
			// parentGrid, so the action is disabled.
			if (parentGrid != getParentGrid(selection.get(i))) {
				return false;
			}
		}

		return true;
	}

	public void run() {
		List selectedObjs = getSelectedObjects();
		SurroundWithGridCommand cmd = new SurroundWithGridCommand(
				getCells(selectedObjs));
		if (cmd.isInvalidGrid()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// The dialog is skipped when the display is unavailable, but the command is abandoned
			// either way.
			if (display != null && !display.isDisposed()) {
				MessageDialog.openError(
						display.getActiveShell(),
						"Surround With Grid Problems",
						"Unable to surround with grid. The grid structure is invalid.");
			}
			return;
		}
		if (cmd.isInvalidSelection()) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			if (display != null && !display.isDisposed()) {
				MessageDialog
						.openError(
								display.getActiveShell(),
								"Surround With Grid Problems",
								"Unable to surround with grid. Selected cells do not compose a rectangular region.");
			}
			return;
		}
		updateEditPartViewer(cmd);
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}

	private IGrid getParentGrid(Object selectedObj) {
		if (!(selectedObj instanceof EditPart)) {
			return null;
		}

		Object model = ((EditPart) selectedObj).getModel();
		if (!(model instanceof ICell)) {
			return null;
		}

		ICell cell = (ICell) model;
		// A cell counts only when the parent of its parent element is a grid.
		if (!(cell.getParentElement().getParentElement() instanceof IGrid))
			return null;
		return (IGrid) ((ICell) model).getParentElement().getParentElement();
	}

	private Set<ICell> getCells(List selectedObjects) {
		// Duplicate models collapse in the set. The casts assume every selected object is an edit
		// part on a cell, which calculateEnabled has verified.
		Set<ICell> cells = new HashSet<ICell>();
		for (Iterator i = selectedObjects.iterator(); i.hasNext();) {

			cells.add((ICell) ((EditPart) i.next()).getModel());
		}
		return cells;
	}

}
