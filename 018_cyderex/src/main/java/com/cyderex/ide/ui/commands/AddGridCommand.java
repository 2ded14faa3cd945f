/*
 * Adds a grid under an element as an undoable command, filled with two rows of two cells each.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

public final class AddGridCommand extends AbstractMFCommand {

	private IMFElement element;

	private IGrid newGrid;

	public AddGridCommand(IMFElement element) {
		super(element);
		setLabel("Add Grid");
		this.element = element;
	}

	public final void execute() {
		newGrid = (IGrid) createElement(IGrid.class, getModelId());
		addChild(newGrid, element, null);
		// Builds the 2 by 2 layout: two rows, each with two cells, so four cells are created under
		// the new grid.
		for (int i = 0; i < 2; i++) {
			IRow newRow = (IRow) createElement(IRow.class, getModelId());
			addChild(newRow, newGrid, null);
			for (int j = 0; j < 2; j++) {
				ICell newCell = (ICell) createElement(ICell.class, getModelId());
				addChild(newCell, newRow, null);
			}
		}
		endOperationSession();
		select(newGrid);
	}

	public final void undo() {
		delete(newGrid);
		endOperationSession();
		select(element);
	}

	public final void redo() {
		// Reattaches the grid built by execute instead of building a new one; its rows and cells
		// were added beneath it.
		addChild(newGrid, element, null);
		endOperationSession();
		select(newGrid);
	}
}
