/*
 * Turns an IGrid's rows into a fixed matrix when it is built and never reads the rows again, so
 * later row or cell edits need a new Grid. The column count is the cell count of the longest row,
 * and shorter rows leave null positions. Each cell's row and column spans mark the other positions
 * it covers as hidden, and a model cell at a hidden position is skipped.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.List;

/**
 * A grid as a matrix. Every row of the model holds a cell for each column; the cells covered by
 * the span of another cell are hidden.
 */
public class Grid extends GridItem {

	private final int rowCount;

	private final int columnCount;

	private final GridCell[][] cells;

	private final boolean[][] hidden;

	Grid(IGrid grid) {
		super(grid);
		List<IRow> rows = grid.getRowList();
		int columns = 0;
		for (IRow row : rows) {
			columns = Math.max(columns, row.getCellList().size());
		}
		rowCount = rows.size();
		columnCount = columns;
		cells = new GridCell[rowCount][columnCount];
		hidden = new boolean[rowCount][columnCount];
		for (int i = 0; i < rowCount; i++) {
			List<ICell> rowCells = rows.get(i).getCellList();
			for (int j = 0; j < rowCells.size(); j++) {
				// Cells are visited in row-major order, so a spanning cell marks positions before
				// the loop reaches them. A cell at (0,0) with spans 2 and 2 hides (0,1), (1,0) and
				// (1,1), and the model cells at those positions get no GridCell.
				if (hidden[i][j]) {
					continue;
				}
				ICell cell = rowCells.get(j);
				cells[i][j] = new GridCell(cell);
				int rowSpan = LayoutHelper.getSpan(cell, true);
				int colSpan = LayoutHelper.getSpan(cell, false);
				// Math.min clips spans that run past the edge of the grid.
				for (int p = i; p < Math.min(i + rowSpan, rowCount); p++) {
					for (int q = j; q < Math.min(j + colSpan, columnCount); q++) {
						hidden[p][q] = p != i || q != j;
					}
				}
			}
		}
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * The visible cell at the position, or null (a hidden position or a missing cell).
	 */
	public GridCell get(int row, int column) {
		// Positions outside the matrix throw ArrayIndexOutOfBoundsException, so callers loop up to
		// getRowCount and getColumnCount.
		return cells[row][column];
	}

	/**
	 * Whether the position is covered by the span of another cell.
	 */
	public boolean isHidden(int row, int column) {
		return hidden[row][column];
	}
}
