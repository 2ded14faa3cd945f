/*
 * Inserts an empty row after the row containing a given cell, with one new cell for each cell in
 * that row. execute builds the row only on its first run and reuses it afterwards. Because of
 * this, redo just calls execute again and re-inserts the same row before the saved next sibling.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

public final class AddRowAfterCommand extends AbstractChangeGridStructureCommand {

	private ICell cell;
	private IRow newRow;
	private IMFElement nextSibling;
	private IGrid grid;

	public AddRowAfterCommand(ICell cell) {
		super(cell);
		setLabel("Add Row");
		this.cell = cell;
	}

	@Override
	public final void execute() {
		if (newRow == null) {
			IRow row = (IRow) cell.getParentElement();
			grid = (IGrid) row.getParentElement();
			// This is null when the row is last in the grid. addChild then gets null as the
			// element to insert before, just as in the other addChild calls here.
			nextSibling = row.getNextSiblingElement();
			newRow = (IRow) createElement(IRow.class, getModelId());
			for (int i = 0; i < row.getCellList().size(); i++) {
				ICell c = (ICell) createElement(ICell.class, getModelId());
				addChild(c, newRow, null);
			}
		}
		addChild(newRow, grid, nextSibling);
		fEndOperationSession();
		select(cell);
	}

	@Override
	public final void undo() {
		delete(newRow);
		fEndOperationSession();
		select(cell);
	}

	@Override
	public final void redo() {
		execute();
	}
}
