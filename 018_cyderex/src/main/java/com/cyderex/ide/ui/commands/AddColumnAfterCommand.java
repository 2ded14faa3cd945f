package com.cyderex.ide.ui.commands;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.Iterator;
import java.util.List;

/**
 * Command for adding a column after an existing cell
 */
public final class AddColumnAfterCommand extends AbstractChangeGridStructureCommand {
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
	public AddColumnAfterCommand(ICell cell) {
		super(cell);
		setLabel("Add Column");
		this.cell = cell;
	}

	/**
	 * Inserts a new cell at position cellIndex+1 in every row, so a column appears right after the
	 * selected cell. A row with only cellIndex+1 cells gets the new cell appended. Example:
	 * cellIndex 1 in a 2-cell row appends a third cell.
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
			ICell nextCell = null;	//default add as last cell
			if (cellIndex+1<cells.size())
				nextCell = (ICell)cells.get(cellIndex + 1);	//cell who we are adding before
			
			ICell newCell = (ICell) createElement(ICell.class, getModelId());	
			addChild(newCell,currentRow,nextCell);
		}

		fEndOperationSession();
		select(cell);
	}

	/**
	 * Undo finds the selected cell's current index again and removes the cell just after it in
	 * every row.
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
			ICell nextCell = (ICell)cells.get(cellIndex + 1);	//cell added after the current one
			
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
			ICell nextCell = null;	//default add as last cell
			if (cellIndex+1<cells.size())
				nextCell = (ICell)cells.get(cellIndex + 1);	//cell who we are adding before
			
			ICell newCell = (ICell) createElement(ICell.class, getModelId());	
			addChild(newCell,currentRow,nextCell);
		}

		fEndOperationSession();
		select(cell);
	}

}
