/*
 * Removes the clicked cell's column from every row of its grid and can restore it. The constructor
 * records each row's cell at the same index with its parent row. It also records every earlier
 * cell whose colspan reaches that index, with its old span. execute deletes those cells, shrinks
 * each recorded span by one, and deletes all rows when each held only one cell. undo re-adds the
 * rows, reinserts the cells and restores the spans.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Remove column command.
 */
public final class RemoveColumnCommand extends AbstractChangeGridStructureCommand {

	/**
	 * Counted in cells, not in spanned columns, and applied unchanged to every row.
	 */
	private int cellIndex;

	private IRow row;

	private List<ICell> cells;

	private List<IRow> rows, parentRows;

	private IGrid grid;

	/**
	 * first: colspan cell, second: old colspan value
	 */
	private List<Pair<ICell, Integer>> colSpans;

	private boolean removeRowsFlag = false;

	/**
	 * Class constructor.
	 * 
	 * @param cell
	 *            the clicked cell
	 */
	public RemoveColumnCommand(ICell cell) {
		super(cell);
		setLabel("Remove Column");
		cells = new ArrayList<ICell>();
		rows = new ArrayList<IRow>();
		parentRows = new ArrayList<IRow>();
		row = (IRow) cell.getParentElement();
		grid = (IGrid) cell.getParentElement().getParentElement();
		cellIndex = row.getCellList().indexOf(cell);
		rows = grid.getRowList();
		// Removing the only column would leave empty rows, so in that case the rows are deleted
		// too. Every row's size is checked.
		removeRowsFlag = rows.isEmpty() == false;
		for (IRow currentRow : rows) {
			List rowCells = currentRow.getCellList();
			// Every row needs a cell at cellIndex; a shorter row makes get throw here.
			ICell currentCell = (ICell) rowCells.get(cellIndex);
			cells.add(currentCell);
			parentRows.add((IRow) currentCell.getParentElement());
			if (rowCells.size() != 1) {
				removeRowsFlag = false;
			}
		}
		colSpans = new ArrayList<Pair<ICell, Integer>>();
		for (IRow currentRow : rows) {
			List<ICell> rowCells = currentRow.getCellList();
			// For example, a cell at j = 0 with colspan 3 covers indexes 0 to 2. With cellIndex 2,
			// 0 + 3 > 2, so it is recorded with span 3 and later cut to 2. Any recorded span is at
			// least 2.
			for (int j = 0; j < cellIndex; j++) {
				ICell prevCell = rowCells.get(j);
				int colSpan = NumberUtils.toInt(prevCell.valueOf("@colspan"), 1);
				if (j + colSpan > cellIndex) {
					colSpans.add(new Pair<ICell, Integer>(prevCell, colSpan));
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand#execute()
	 */
	public final void execute() {
		for (IRow currentRow : rows) {
			ICell currentCell = currentRow.getCellList().get(cellIndex);
			delete(currentCell);
		}
		for (Pair<ICell, Integer> pair : colSpans) {
			int newColSpan = pair.second - 1;
			// A span of 1 is the default used when reading (NumberUtils.toInt with 1), so the
			// attribute is removed instead of being written as "1".
			if (newColSpan == 1) {
				setAttribute(pair.first, "colspan", null);
			} else {
				setAttribute(pair.first, "colspan", Integer.toString(newColSpan));
			}
		}
		// Deleted after the cells, which by then were each row's only cell.
		if (removeRowsFlag) {
			for (IRow currentRow : rows) {
				delete(currentRow);
			}
		}
		fEndOperationSession();
		select(grid);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand#undo()
	 */
	public final void undo() {
		if (removeRowsFlag) {
			for (IRow row : rows) {
				// Rows come back appended at the end of the grid, because the sibling is null.
				addChild(row, grid, null);
			}
		}
		int i = 0;
		for (ICell currentCell : cells) {
			IRow parentRow = parentRows.get(i);
			List rowCells = parentRow.getCellList();
			ICell sibling = null;
			// If the row now has no cell at cellIndex, the sibling stays null and the cell is
			// appended. For example, removing index 2 from a 3-cell row leaves 2 cells, so the
			// cell goes back at the end.
			if (cellIndex <= (rowCells.size() - 1)) {
				sibling = (ICell) rowCells.get(cellIndex);
			}
			addChild(currentCell, parentRow, sibling);
			i++;
		}
		for (Pair<ICell, Integer> pair : colSpans) {
			// The old span is always written back as a number, since every recorded span is at
			// least 2.
			setAttribute(pair.first, "colspan", Integer.toString(pair.second));
		}
		fEndOperationSession();
		select(grid);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.ide.ui.commands.AbstractChangeGridStructureCommand#redo()
	 */
	public final void redo() {
		execute();
	}

}
