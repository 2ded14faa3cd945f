/*
 * Removes one row from a grid as an undoable command and shrinks the row spans of cells in earlier
 * rows that reach down into it. The constructor does all the analysis up front. It records the
 * row, its grid, the following row as the point to reinsert it, and each spanning cell with its
 * original span. Execute, undo and redo only replay those records.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

public final class RemoveRowCommand extends AbstractChangeGridStructureCommand {
	private IRow row;
	private IGrid grid;
	private IRow nextRow;
	private List<Pair<ICell, Integer>> rowSpans;
	
	public RemoveRowCommand(ICell cell) {
		super(cell);
		setLabel("Remove Row");
		
		row = (IRow) cell.getParentElement();
		grid = (IGrid) row.getParentElement();
		
		List<IRow> rows = grid.getRowList();
		int rowCount = rows.size();
		int rowIndex = rows.indexOf(row);
		// nextRow stays null when the removed row is the last one, and undo then passes null as
		// the position to addChild.
		if(rowIndex < rowCount - 1) {
			nextRow = rows.get(rowIndex + 1);
		}
		rowSpans = new ArrayList<Pair<ICell,Integer>>();
		IRow prevRow;
		ICell prevCell;
		for (int i = 0; i < rowIndex; i++) {
			prevRow = rows.get(i);
			for (Iterator<ICell> iter2 = prevRow.getCellList().iterator(); iter2.hasNext();) {
				prevCell = iter2.next();
				int rowSpan = NumberUtils.toInt(prevCell.valueOf("@rowspan"), 1);
				
				// A cell in row i with span s covers rows i to i+s-1, so it reaches the removed
				// row when i + s > rowIndex. For example, a cell in row 0 with span 3 is kept when
				// row 2 is removed (0+3 > 2) but not when row 3 is removed. A missing or
				// non-numeric span counts as 1.
				if(i + rowSpan > rowIndex) {
					rowSpans.add(new Pair<ICell, Integer>(prevCell, rowSpan));
				}
			}
		}
	}

	public final void execute() {
		delete(row);
		for (Pair<ICell, Integer> pair : rowSpans) {
			int newRowSpan = pair.second - 1;
			// A span reduced to 1 is written as a null attribute rather than "1".
			if(newRowSpan == 1) {
				setAttribute(pair.first, "rowspan", null);
			} else {
				setAttribute(pair.first, "rowspan", Integer.toString(newRowSpan));
			}
		}
		fEndOperationSession();
		select(grid);
	}

	public final void undo() {
		addChild(row, grid, nextRow);
		// Undo writes back each recorded original span rather than adding one to the current
		// value.
		for (Pair<ICell, Integer> pair : rowSpans) {
			setAttribute(pair.first, "rowspan", Integer.toString(pair.second));
		}
		fEndOperationSession();
		select(grid);
	}

	public final void redo() {
		execute();
	}
}
