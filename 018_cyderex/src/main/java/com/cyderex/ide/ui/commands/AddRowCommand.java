/*
 * Undoable command that appends a new row to a grid and fills it with new cells. Undo deletes that
 * row, and redo re-attaches the same row instance created in execute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;

public final class AddRowCommand extends AbstractChangeGridStructureCommand {
	private IGrid grid;

	private IRow row;

	public AddRowCommand(IGrid grid) {
		super(grid);
		setLabel("Add Row");
		this.grid = grid;
	}

	@Override
	public final void execute() {
		row = (IRow) createElement(IRow.class, getModelId());
		addChild(row, grid, null);
		// The cell count depends on the grid's parent: a grid inside a sub-page gets 2 cells per
		// row, and any other parent gets 3.
		int cells = (grid.getParentElement() instanceof ISubPage) ? 2 : 3;
		for (int i = 0; i < cells; i++) {
			addChild(createElement(ICell.class, getModelId()), row, null);
		}
		fEndOperationSession();
		select(grid);
	}

	@Override
	public final void undo() {
		delete(row);
		fEndOperationSession();
		select(grid);
	}

	@Override
	public final void redo() {
		addChild(row, grid, null);
		fEndOperationSession();
		select(grid);
	}
}
