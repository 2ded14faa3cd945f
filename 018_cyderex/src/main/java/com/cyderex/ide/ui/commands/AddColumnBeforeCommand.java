package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.Iterator;
import java.util.List;

/**
 * Command for adding a column before an existing cell
 */
public final class AddColumnBeforeCommand extends AbstractChangeGridStructureCommand {

	/**
	 * The Cell containing the selection
	 */
	private ICell cell;
	
	/**
	 * The row containing the Cell 
	 */
	private IRow row;
	
	/**
	 * The Grid containing the Row
	 */
	private IGrid grid;

	/**
	 * Build a new Grid Command for adding a Column
	 * 
	 * @param cell The Cell containing the selection
	 */
	public AddColumnBeforeCommand(ICell cell) {
		super(cell);
		setLabel("Add Column");
		this.cell = cell;
	}

	/**
	 * Inserts a new cell before position cellIndex in every row, so the selected cell moves one
	 * place right. Every row needs a cell at cellIndex, or get throws IndexOutOfBoundsException.
	 */
	public final void execute() {
		row=(IRow) cell.getParentElement();
		grid=(IGrid) row.getParentElement();
		List rows = grid.selectElements("layout:Row");	//all the rows contained in the grid
		int cellIndex = row.getCellList().indexOf(cell);	//index of current cell into current row
		
		
		Iterator iter = rows.iterator();
		while (iter.hasNext()){
			IRow currentRow = (IRow)iter.next();
			List cells = currentRow.getCellList();	//all the cells contained in the current row
			ICell nextCell = (ICell)cells.get(cellIndex);	//cell who we are adding before
			
			ICell newCell = (ICell) createElement(ICell.class, getModelId());	
			addChild(newCell,currentRow,nextCell);
		}

		fEndOperationSession();
		select(cell);
	}

	/**
	 * After execute the selected cell sits one place further right, so the inserted cells are at
	 * the new cellIndex-1. Example: a cell first at 2 is now at 3, and index 2 is deleted in each
	 * row.
	 */
	public final void undo() {
		row=(IRow) cell.getParentElement();
		grid=(IGrid) row.getParentElement();
		List rows = grid.selectElements("layout:Row");	//all the rows contained in the grid
		int cellIndex = row.getCellList().indexOf(cell);	//index of current cell into current row
		
		Iterator iter = rows.iterator();
		while (iter.hasNext()){
			IRow currentRow = (IRow)iter.next();
			List cells = currentRow.getCellList();	//all the cells contained in the current row
			ICell nextCell = (ICell)cells.get(cellIndex - 1);	//cell added before the current one
			
			delete(nextCell);
		}

		fEndOperationSession();
		select(cell);
	}

	/**
	 * Redo repeats execute with fresh cells instead of reusing the deleted ones.
	 */
	public final void redo() {
		row=(IRow) cell.getParentElement();
		grid=(IGrid) row.getParentElement();
		List rows = grid.selectElements("layout:Row");	//all the rows contained in the grid
		int cellIndex = row.getCellList().indexOf(cell);	//index of current cell into current row
		
		
		Iterator iter = rows.iterator();
		while (iter.hasNext()){
			IRow currentRow = (IRow)iter.next();
			List cells = currentRow.getCellList();	//all the cells contained in the current row
			ICell nextCell = (ICell)cells.get(cellIndex);	//cell who we are adding before
			
			ICell newCell = (ICell) createElement(ICell.class, getModelId());	
			addChild(newCell,currentRow,nextCell);
		}

		fEndOperationSession();
		select(cell);
	}

}
