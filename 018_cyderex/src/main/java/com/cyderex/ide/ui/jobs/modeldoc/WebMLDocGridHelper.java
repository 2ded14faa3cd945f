/*
 * Builds a tree of weight wrappers over a page's model elements and estimates how much space each
 * one needs in a generated document diagram. createWGElement maps each model element to a wrapper
 * kind. Each wrapper builds its own children in its constructor, so the whole tree exists once the
 * root is made. A grid is laid out as a row-by-column matrix of cells: a cell spanning several
 * positions sits at its first one, and ghost cells fill the rest and report the master's weight.
 * Weights are computed bottom-up on first request, raised to per-kind minimums and cached.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator.IWPage;
import com.cyderex.commons.mf.ui.modeldoc.AbstractModelDocDiagramCreator.Weight;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.grid.Grid;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class WebMLDocGridHelper {
	/**
	 * Base unit for the minimums below: the default is ten times its width (140), a cell four
	 * fifths of that (112), and a custom location four thirds of a cell's width (about 149.3) at
	 * the cell's height.
	 */
	private static final Weight MIN_PAGE_WEIGHT = new Weight(14);
	private static final Weight DEFAULT_WEIGHT = new Weight(
			MIN_PAGE_WEIGHT.width * 10);
	private static final Weight MIN_CELL_WEIGHT = new Weight(DEFAULT_WEIGHT.width * 4 / 5);
	private static final Weight MIN_CUSTOM_LOCATION_WEIGHT = new Weight(MIN_CELL_WEIGHT.width * 4 / 3, MIN_CELL_WEIGHT.height);

	/**
	 * Wrapper around one model element that knows its children and its space needs; subclasses
	 * supply the raw weight and a minimum, and getWeight combines them.
	 */
	public static abstract class WGElement {
		public final IWebMLElement element;

		public abstract Weight computeWeight();
		public abstract Weight getMinWeight();
		public abstract List<WGElement> getChildren();

		private Weight weight;

		protected WGElement(IWebMLElement element) {
			this.element = element;
		}

		/**
		 * Computes on the first call only and caches the result, so later model changes are not
		 * reflected. Each dimension is raised to its minimum separately: with raw width 50 and
		 * minimum width 112, the width becomes 112 while a larger raw height stays. The cached
		 * object itself is returned, so changing it changes this element's weight.
		 */
		public Weight getWeight() {
			if (weight == null) {
				weight = computeWeight();
				Assert.isNotNull(weight);
				Weight minWeight = getMinWeight();
				Assert.isNotNull(minWeight);
				weight.width = Math.max(weight.width, minWeight.width);
				weight.height = Math.max(weight.height, minWeight.height);
			}

			return weight;
		}
	}

	/**
	 * Checks kinds in this order and returns null for any other element; every caller here skips
	 * nulls. Units, attributes, fields and links all become plain leaf nodes.
	 */
	public static final WGElement createWGElement(IWebMLElement element) {
		if (element instanceof IGenericPage) {
			return new WPage((IGenericPage) element);
		}

		if (element instanceof IGrid) {
			return new WGrid((IGrid) element);
		}

		if (element instanceof ICustomLocation) {
			return new WCustomLocation((ICustomLocation) element);
		}
		
		if ((element instanceof ILayoutUnit)
				|| (element instanceof ILayoutAttribute)
				|| (element instanceof ILayoutField)
				|| (element instanceof ILayoutLink)) {
			return new WNode(element);
		}

		if (element instanceof ISubPage) {
			return new WSubPage((ISubPage) element);
		}

		return null;
	}

	/**
	 * Page wrapper whose children are its grid, if the page is an IPage that has one, followed by
	 * its custom locations in model order.
	 */
	public final static class WPage extends WGElement implements IWPage {
		private List<WGElement> children = new ArrayList<WGElement>();
		public final WGrid grid;
		public final List<WCustomLocation> customLocations;

		WPage(IGenericPage page) {
			super(page);

			WGrid gridTemp = null;
			if (page instanceof IPage) {
				IGrid gridElement = ((IPage) page).getGrid();
				if (gridElement != null) {
					// The cast holds because createWGElement maps every IGrid to a WGrid.
					gridTemp = (WGrid) createWGElement(gridElement);
					if (gridTemp != null) {
						children.add(gridTemp);
					}
				}
			}
			
			grid = gridTemp;
			List<WCustomLocation> customLocationsTemp = new ArrayList<WCustomLocation>();
			for (ICustomLocation customLocationElement : page
					.getCustomLocationList()) {
				WCustomLocation customLocation = (WCustomLocation) WebMLDocGridHelper
						.createWGElement(customLocationElement);
				if (customLocation != null) {
					customLocationsTemp.add(customLocation);
					children.add(customLocation);
				}
			}
			customLocations = Collections.unmodifiableList(customLocationsTemp);
		}

		@Override
		public List<WGElement> getChildren() {
			return children;
		}

		/**
		 * Children are stacked vertically: width is the widest child and height is the sum. A grid
		 * 200 wide and 100 high over a location 149 wide and 80 high gives 200 by 180 before the
		 * page minimum applies.
		 */
		@Override
		public Weight computeWeight() {
			Weight weight = new Weight();
			for (WGElement child : children) {
				weight.width = Math.max(weight.width, child.getWeight().width);
				weight.height += child.getWeight().height;
			}
			return weight;
		}
		
		@Override
		public Weight getMinWeight() {
			return MIN_PAGE_WEIGHT;
		}
	}

	/**
	 * Leaf for units, attributes, fields and links; its raw weight is a fresh Weight(), so its
	 * size is set by the DEFAULT_WEIGHT minimum in getWeight wherever that is larger.
	 */
	public final static class WNode extends WGElement {
		WNode(IWebMLElement element) {
			super(element);
		}

		@Override
		public List<WGElement> getChildren() {
			return Collections.emptyList();
		}
		
		@Override
		public Weight computeWeight() {
			return new Weight();
		}
		
		@Override
		public Weight getMinWeight() {
			return DEFAULT_WEIGHT;
		}
	}

	/**
	 * Wrapper for a sub page whose only possible child is the wrapper of its grid; a null result
	 * from createWGElement leaves it childless.
	 */
	public final static class WSubPage extends WGElement {
		private final List<WGElement> children;

		WSubPage(ISubPage element) {
			super(element);
			
			List<WGElement> childrenTemp = new ArrayList<WGElement>();
			WGElement childTemp = createWGElement(element.getGrid());
			if (childTemp != null) {
				childrenTemp.add(childTemp);
			}
			children = Collections.unmodifiableList(childrenTemp);
		}

		@Override
		public List<WGElement> getChildren() {
			return children;
		}
		
		@Override
		public Weight computeWeight() {
			Weight weight = new Weight();
			for (WGElement child : children) {
				weight.width = Math.max(weight.width, child.getWeight().width);
				weight.height += child.getWeight().height;
			}
			return weight;
		}
		
		@Override
		public Weight getMinWeight() {
			return new Weight();
		}
	}
		
	/**
	 * Places one model cell into the matrix: the master wrapper goes at (r, c), and ghosts
	 * pointing to it fill the rest of its colspan-by-rowspan block. Positions already filled keep
	 * their earlier cell, so the first cell to reach a position wins. Example: colspan 2 at (0, 0)
	 * sets matrix[0][0] to the master and matrix[0][1] to a ghost at (0, 1).
	 */
	private static void fillMatrix(WCell matrix[][], ICell cell, int r, int c) {
		Pair<Integer, Integer> span = getSpan(cell);
		int hSpan = span.first.intValue();
		int vSpan = span.second.intValue();
		
		WCell masterCell = new WCell(cell, r, c);
		for(int rr = 0; rr < vSpan; rr++) {
			for (int cc = 0; cc < hSpan; cc++) {
				WCell wCell = masterCell;
				int ri = r + rr;
				int ci = c + cc;
				if (matrix[ri][ci] == null) {
					if (rr > 0 || cc > 0) {
						wCell = masterCell.createWCellGost(ri, ci);
					}
					matrix[ri][ci] = wCell;
				}
			}
		}
	}
	
	/**
	 * Grid wrapper holding the cell layout as a matrix plus row-wise and column-wise views of it;
	 * its cells are not reported as children.
	 */
	public final static class WGrid extends WGElement {
		public final List<List<WCell>> cellsByRow;
		public final List<List<WCell>> cellsByCol;
		public final WCell matrix[][];
		public final int rowCount;
		public final int colCount;
		
		WGrid(IGrid grid) {
			super(grid);
			IAbstractPage topLevelAncestorPage = WebModelHelper.getTopLevelAbstractPage(grid);
			GridHelper helper = new GridHelper(topLevelAncestorPage);
			Grid temp = (Grid) helper.getGridItem(grid);
			// The matrix size comes from the grid model helper for the top-level page, not from
			// the row and cell lists walked below.
			rowCount = temp.getRowCount();
			colCount = temp.getColumnCount();
			matrix = new WCell[rowCount][colCount];
			List<IRow> rows = grid.getRowList();
			for(int r = 0; r < rows.size(); r++) {
				IRow row = rows.get(r);
				List<ICell> cells = row.getCellList();
				for(int c = 0; c < cells.size(); c++) {
					ICell cell = cells.get(c);
					fillMatrix(matrix, cell, r, c);
				}
			}
			
			// Positions that no cell reaches stay null in the matrix and in both views.
			List<List<WCell>> cellsByRowTemp = new ArrayList<List<WCell>>();
			List<List<WCell>> cellsByColTemp = new ArrayList<List<WCell>>();
			for(int r = 0; r < rowCount; r++) {
				List<WCell> list = new ArrayList<WCell>();
				for (int c = 0; c < colCount; c++) {
					list.add(matrix[r][c]);
				}
				cellsByRowTemp.add(Collections.unmodifiableList(list));
			}
			for(int c = 0; c < colCount; c++) {
				List<WCell> list = new ArrayList<WCell>();
				for(int r = 0; r < rowCount; r++) {
					list.add(matrix[r][c]);
				}
				cellsByColTemp.add(Collections.unmodifiableList(list));
			}
			
			cellsByRow = Collections.unmodifiableList(cellsByRowTemp);
			cellsByCol = Collections.unmodifiableList(cellsByColTemp);
		}
		
		@Override
		public List<WGElement> getChildren() {
			return Collections.emptyList();
		}
		
		/**
		 * Width is the largest row total of cell widths and height the largest column total of
		 * cell heights, skipping nulls. A ghost reports its master's weight, so a cell 112 wide
		 * spanning two columns adds 224 to its row.
		 */
		@Override
		public Weight computeWeight() {
			Weight weight = new Weight();
			for(List<WCell> cellList : cellsByRow) {
				float temp = 0;
				for(WCell cell : cellList) {
					if (cell != null) {
						temp += cell.getWeight().width;
					}
				}
				weight.width = Math.max(weight.width, temp);
			}
			for(List<WCell> cellList : cellsByCol) {
				float temp = 0;
				for(WCell cell : cellList) {
					if (cell != null) {
						temp += cell.getWeight().height;
					}
				}
				weight.height = Math.max(weight.height, temp);
			}
			return weight;
		}
		
		/**
		 * Applies even to a grid with no cells, so an empty grid still takes one cell's minimum
		 * space.
		 */
		@Override
		public Weight getMinWeight() {
			return MIN_CELL_WEIGHT;
		}
	}

	/**
	 * Custom location wrapper whose children are its direct child elements that map to a wrapper,
	 * stacked the same way as a page's children.
	 */
	public static class WCustomLocation extends WGElement {
		private final List<WGElement> children;

		WCustomLocation(ICustomLocation customLocation) {
			super(customLocation);

			List<WGElement> childrenTemp = new ArrayList<WGElement>();
			if (customLocation != null) {
				for (IMFElement child : customLocation.selectElements("*")) {
					if (child instanceof IWebMLElement) {
						WGElement childTemp = createWGElement((IWebMLElement)child);
						if (childTemp != null) {
							childrenTemp.add(childTemp);
						}
					}
				}
			}
			children = Collections.unmodifiableList(childrenTemp);
		}

		@Override
		public List<WGElement> getChildren() {
			return children;
		}

		@Override
		public Weight computeWeight() {
			Weight weight = new Weight();
			for (WGElement child : children) {
				weight.width = Math.max(weight.width, child.getWeight().width);
				weight.height += child.getWeight().height;
			}
			return weight;
		}
		
		@Override
		public Weight getMinWeight() {
			return MIN_CUSTOM_LOCATION_WEIGHT;
		}
	}

	/**
	 * Master cell wrapper: keeps its matrix position, its spans and the wrappers of its content,
	 * stacked vertically to give its weight.
	 */
	public static class WCell extends WGElement {
		private final List<WGElement> children;
		public final int hSpan;
		public final int vSpan;
		public final int r;
		public final int c;

		WCell(ICell cell, int r, int c) {
			super(cell);
			this.r = r;
			this.c = c;
			List<WGElement> childrenTemp = new ArrayList<WGElement>();
			// A null cell, as passed by ghosts, gets no children and spans of 0.
			if (cell != null) {
				for (IMFElement child : cell.selectElements("*")) {
					if (child instanceof IWebMLElement) {
						WGElement childTemp = createWGElement((IWebMLElement) child);
						if (childTemp != null) {
							childrenTemp.add(childTemp);
						}
					}
				}
			}
			children = Collections.unmodifiableList(childrenTemp);
			Pair<Integer, Integer> span = getSpan(cell);
			hSpan = span.first;
			vSpan = span.second;
		}
		
		/**
		 * Ghosts override this to return false, so callers can tell which cell owns the content.
		 */
		public boolean isMasterCell() {
			return true;
		}
		
		public WCell createWCellGost(int r, int c) {
			return new WCellGost(this, r, c);
		}

		@Override
		public List<WGElement> getChildren() {
			return children;
		}

		@Override
		public Weight computeWeight() {
			Weight weight = new Weight();
			for (WGElement child : children) {
				weight.width = Math.max(weight.width, child.getWeight().width);
				weight.height += child.getWeight().height;
			}
			return weight;
		}
		
		@Override
		public Weight getMinWeight() {
			return MIN_CELL_WEIGHT;
		}
	}
	
	/**
	 * Placeholder for a position covered by another cell's span; it has no content of its own and
	 * borrows all its weight from the master.
	 */
	private final static class WCellGost extends WCell {
		private final WCell wCell;
		
		WCellGost(WCell wCell, int r, int c) {
			super(null, r, c);
			this.wCell = wCell;
		}
		
		public boolean isMasterCell() {
			return false;
		}
		
		public WCell createWCellGost() {
			Assert.isNotNull(null, "Unexpected call");
			return null;
		}
		
		/**
		 * Fails through Assert when reached; getWeight below goes straight to the master, so the
		 * base class path never calls this.
		 */
		public Weight computeWeight() {
			Assert.isNotNull(null, "Unexpected call");
			return null;
		}
		
		public Weight getWeight() {
			return wCell.getWeight();
		}
	}

	/**
	 * Returns colspan as first and rowspan as second. A missing or blank attribute counts as 1, a
	 * null cell gives (0, 0), and a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private final static Pair<Integer, Integer> getSpan(ICell cell) {
		if (cell == null) {
			return new Pair<Integer, Integer>(0, 0);
		}
		String colSpan = cell.valueOf("@colspan");
		int hSpan = StringUtils.isBlank(colSpan) ? 1 : Integer.parseInt(colSpan);
		String rowSpan = cell.valueOf("@rowspan");
		int vSpan = StringUtils.isBlank(rowSpan) ? 1 : Integer.parseInt(rowSpan);
		return new Pair<Integer, Integer>(hSpan, vSpan);
	}
}
