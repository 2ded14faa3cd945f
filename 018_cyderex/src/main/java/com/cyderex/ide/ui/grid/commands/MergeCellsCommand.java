/*
 * Merges a rectangular block of selected grid cells into one cell by moving their contents into
 * the first selected cell and spanning that cell over the block. The constructor does all the
 * analysis: it marks each selected cell's span on a boolean grid, tracks the bounding box,
 * snapshots the spans and children that execute will change, and sets the invalid-grid or
 * invalid-selection flag. Execute and undo replay these snapshots, and redo just runs execute
 * again.
 */
package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MergeCellsCommand extends AbstractMFCommand {

	private boolean	invalidGrid;

	private boolean	invalidSelection;

	private ICell		topCell;

	private int				newRowSpan, newColSpan;

	/**
	 * Original rowspan and colspan strings of the top cell and of every selected cell spanning
	 * more than one row or column; undo writes these back.
	 */
	private Map<ICell, SpanInfo>	oldSpans;

	/**
	 * One entry for each selected cell other than the top cell, with the children it held when the
	 * command was built.
	 */
	private List<ChildrenInfo>	oldChildren;

	/**
	 * Create the command if cells of selected range is a regular group otherwise
	 * the selection will be marked as invalid.
	 */
	@SuppressWarnings("unchecked")
	public MergeCellsCommand(Set<ICell> selectedCells) {
		super((IMFElement) selectedCells.iterator().next());
		this.setLabel("Merge Cells");
		try {
			IGrid grid = (IGrid) selectedCells.iterator().next()
					.getParentElement().getParentElement();
			List<IRow> rows = grid.getRowList();
			int rowCount = rows.size();
			// Cells are looked up by column position, so a row with fewer cells than the first row
			// throws, and the catch marks the grid invalid.
			int columnCount = rows.get(0).getCellList().size();
			boolean[][] selected = new boolean[rowCount][columnCount];
			int minRow = Integer.MAX_VALUE;
			int maxRow = -1;
			int minCol = Integer.MAX_VALUE;
			int maxCol = -1;
			oldSpans = new HashMap<ICell, SpanInfo>();
			Set<ICell> visitedCell = new HashSet<ICell>();
			oldChildren = new ArrayList<ChildrenInfo>();
			for (int i = 0; i < rowCount; i++) {
				IRow row = rows.get(i);
				List<ICell> cells = row.getCellList();
				for (int j = 0; j < columnCount; j++) {
					ICell cell = cells.get(j);
					if (selectedCells.contains(cell)) {
						// Scanning runs in row-major order, so the top cell is the first selected
						// cell reached, which is the top-left corner of a rectangular selection.
						if (topCell == null) {
							topCell = cell;
						}
						int rowSpan = LayoutHelper.getSpan(cell, true);
						int colSpan = LayoutHelper.getSpan(cell, false);
						for (int p = 0; p < rowSpan; p++) {
							for (int q = 0; q < colSpan; q++) {
								// A span reaching past the grid edge throws here and also ends as
								// an invalid grid.
								selected[i + p][j + q] = true;
								if (cell != topCell && !visitedCell.contains(cell)) {
									oldChildren.add(new ChildrenInfo(cell));
									visitedCell.add(cell);
								}
							}
						}
						if (rowSpan > 1 || colSpan > 1) {
							oldSpans.put(cell, new SpanInfo(cell));
						}
						minRow = Math.min(minRow, i);
						maxRow = Math.max(maxRow, i + rowSpan - 1);
						minCol = Math.min(minCol, j);
						maxCol = Math.max(maxCol, j + colSpan - 1);
					}
				}
			}
			oldSpans.put(topCell, new SpanInfo(topCell));
			if (!invalidGrid) {
				newRowSpan = maxRow - minRow + 1;
				newColSpan = maxCol - minCol + 1;
				// Every position in the bounding box must be covered. Example: (0,0) with colspan
				// 2 plus (1,0) gives rows 0-1 and columns 0-1, but (1,1) is unmarked, so the
				// selection is invalid. Four single cells in that box give spans of 2 and 2.
				for (int i = minRow; i <= maxRow; i++) {
					for (int j = minCol; j <= maxCol; j++) {
						if (!selected[i][j]) {
							invalidSelection = true;
							return;
						}
					}
				}
			}
		} catch (Throwable e) {
			invalidGrid = true;
		}
	}

	public boolean isInvalidGrid() {
		return invalidGrid;
	}

	public boolean isInvalidSelection() {
		return invalidSelection;
	}

	public boolean canExecute() {
		return !invalidGrid && !invalidSelection;
	}

	@Override
	public final void execute() {
		for (ChildrenInfo childrenInfo : oldChildren) {
			for (IWebMLElement child : childrenInfo.children) {
				this.delete(child);
				this.addChild(child, topCell, null);
			}
		}
		for (ICell cell : oldSpans.keySet()) {
			if (cell != topCell) {
				this.setAttribute(cell, "rowspan", null);
				this.setAttribute(cell, "colspan", null);
			}
		}
		// A span of 1 clears the attribute rather than writing 1.
		if (newRowSpan > 1) {
			this.setAttribute(topCell, "rowspan", Integer.toString(newRowSpan));
		} else {
			this.setAttribute(topCell, "rowspan", null);
		}
		if (newColSpan > 1) {
			this.setAttribute(topCell, "colspan", Integer.toString(newColSpan));
		} else {
			this.setAttribute(topCell, "colspan", null);
		}
		this.endOperationSession();
		this.select(topCell);
	}

	@Override
	public final void undo() {
		// Each child is appended back to the cell it came from, in the order saved at
		// construction.
		for (ChildrenInfo childrenInfo : oldChildren) {
			for (IWebMLElement child : childrenInfo.children) {
				this.delete(child);
				this.addChild(child, childrenInfo.cell, null);
			}
		}
		for (Map.Entry<ICell, SpanInfo> entry : oldSpans.entrySet()) {
			this.setAttribute(entry.getKey(), "rowspan", entry.getValue().rowSpan);
			this.setAttribute(entry.getKey(), "colspan", entry.getValue().colSpan);
		}
		this.endOperationSession();
		this.select(topCell);
	}

	@Override
	public final void redo() {
		execute();
	}

	private static final class SpanInfo {

		public String	rowSpan, colSpan;

		public SpanInfo(ICell cell) {
			rowSpan = cell.valueOf("@rowspan");
			colSpan = cell.valueOf("@colspan");
		}

	}

	private static final class ChildrenInfo {

		public ICell										cell;

		public List<IWebMLElement>	children;

		public ChildrenInfo(ICell cell) {
			this.cell = cell;
			children = LayoutHelper.getCellChildren(cell);
		}
	}

}
