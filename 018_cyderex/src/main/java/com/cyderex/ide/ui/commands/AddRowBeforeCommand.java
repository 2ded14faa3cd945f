/*
 * Inserts an empty row before the row holding a given cell. The row and its cells, one for each
 * cell of that row, are built in the constructor. execute and redo both insert that same row ahead
 * of the cell's row, and undo deletes it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

public final class AddRowBeforeCommand extends
		AbstractChangeGridStructureCommand {

	private final ICell cell;
	private final IRow nextRow;
	private final IGrid grid;
	private final IRow newRow;

	public AddRowBeforeCommand(ICell cell) {
		super(cell);
		setLabel("Add Row");
		this.cell = cell;
		// The grid and the reference row are captured when the command is built. The casts require
		// the cell's parent to be a row and that row's parent to be a grid.
		nextRow = (IRow) cell.getParentElement();
		grid = (IGrid) nextRow.getParentElement();
		newRow = (IRow) createElement(IRow.class, getModelId());
		for (int i = 0; i < nextRow.getCellList().size(); i++) {
			ICell c = (ICell) createElement(ICell.class, getModelId());
			addChild(c, newRow, null);
		}
	}

	@Override
	public final void execute() {
		addChild(newRow, grid, nextRow);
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
		addChild(newRow, grid, nextRow);
		fEndOperationSession();
		select(cell);
	}
}
