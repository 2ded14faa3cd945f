/*
 * Runs the grid commands on a page layout grid of two rows by three cells, in which the first two
 * cells of row one each hold a layout unit. A fresh model is loaded before each test, so no test
 * sees another test's changes. Cells are fetched by id after each command because the commands
 * change the same model elements in place. ids lists a cell's children through
 * LayoutHelper.getCellChildren, which is how the tests see where the units ended up.
 */
package com.cyderex.ide.ui.grid.commands;

import static org.junit.Assert.*;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelInitializer;
import com.cyderex.ide.model.WebModelTest;
import com.cyderex.ide.ui.commands.MoveElementCommand;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Merging, splitting and surrounding with a grid the cells of a page's layout grid, and
 * moving a unit between its cells.
 */
public class GridCommandsTest {

	/**
	 * Row r1 is c11 (lu1), c12 (lu2), c13; row r2 is c21, c22, c23. iu1 and dau1 are only
	 * referenced by unitId; no such content units are declared.
	 */
	private static final String MODEL = "<WebProject id='wp' xmlns:layout='" + WebMLModelInitializer.LAYOUT_NS + "'>"
			+ "<WebModel><SiteView id='sv1' homePage='page1'><Page id='page1'><layout:Grid id='g1'>"
			+ "<layout:Row id='r1'><layout:Cell id='c11'><layout:Unit id='lu1' unitId='iu1'/></layout:Cell><layout:Cell id='c12'><layout:Unit id='lu2' unitId='dau1'/></layout:Cell><layout:Cell id='c13'/></layout:Row>"
			+ "<layout:Row id='r2'><layout:Cell id='c21'/><layout:Cell id='c22'/><layout:Cell id='c23'/></layout:Row>"
			+ "</layout:Grid></Page></SiteView></WebModel></WebProject>";

	private IWebProject project;

	@Before
	public void load() throws Exception {
		WebModelTest.registerModel();
		project = WebModelTest.load(MODEL);
	}

	private ICell cell(String id) {
		return (ICell) project.getElementById(id);
	}

	@Test
	public void mergeARectangleMovesTheChildrenToTheTopCellAndUndoRestores() {
		// A 2 x 2 selection: the top-left cell c11 gets rowspan and colspan 2 and takes the other
		// cells' units in order, so c12's lu2 follows its own lu1.
		MergeCellsCommand merge = new MergeCellsCommand(new HashSet<ICell>(Arrays.asList(cell("c11"), cell("c12"), cell("c21"), cell("c22"))));
		assertTrue(merge.canExecute());
		merge.execute();
		assertEquals("2", cell("c11").valueOf("@rowspan"));
		assertEquals("2", cell("c11").valueOf("@colspan"));
		assertEquals(Arrays.asList("lu1", "lu2"), ids(cell("c11")));
		assertTrue(ids(cell("c12")).isEmpty());

		// Undo puts each unit back in its own cell, and getSpan reports 1 again for c11.
		merge.undo();
		assertEquals(Arrays.asList("lu1"), ids(cell("c11")));
		assertEquals(Arrays.asList("lu2"), ids(cell("c12")));
		assertEquals(1, com.cyderex.ide.core.LayoutHelper.getSpan(cell("c11"), false));
	}

	@Test
	public void aSelectionWithAHoleCannotBeMerged() {
		// c11 and c22 span rows 1-2 and columns 1-2, but c12 and c21 are not selected
		MergeCellsCommand merge = new MergeCellsCommand(new HashSet<ICell>(Arrays.asList(cell("c11"), cell("c22"))));
		// isInvalidSelection is why canExecute refuses: the rectangle that bounds the selection
		// holds cells that are not selected.
		assertTrue(merge.isInvalidSelection());
		assertFalse(merge.canExecute());
	}

	@Test
	public void mergingASpannedCellCoversItsWholeAreaAndSplitClearsTheSpans() {
		// A vertical merge of c12 and c22 gives c12 rowspan 2.
		new MergeCellsCommand(new HashSet<ICell>(Arrays.asList(cell("c12"), cell("c22")))).execute();
		assertEquals("2", cell("c12").valueOf("@rowspan"));
		// c12 now covers rows 1-2 (c22 stays as a covered cell): with c13 and c23 it makes a 2x2 block
		MergeCellsCommand merge = new MergeCellsCommand(new HashSet<ICell>(Arrays.asList(cell("c12"), cell("c13"), cell("c23"))));
		// The selection is checked against the area each cell covers, not only its position, so
		// three cells fill the 2 x 2 block of columns 2 and 3.
		assertFalse(merge.isInvalidSelection());
		merge.execute();
		assertEquals("2", cell("c12").valueOf("@rowspan"));
		assertEquals("2", cell("c12").valueOf("@colspan"));

		// Splitting removes both span attributes, so reading them gives an empty string.
		new SplitCellCommand(cell("c12")).execute();
		assertEquals("", cell("c12").valueOf("@rowspan"));
		assertEquals("", cell("c12").valueOf("@colspan"));
	}

	@Test
	public void surroundWithGridNestsTheSelectionInItsTopCellAndUndoRestores() {
		// The 2 x 2 block c12, c13, c22, c23 becomes one spanned cell c12 holding a new grid of
		// the same shape; c12's unit lands in the new grid's first cell.
		SurroundWithGridCommand surround = new SurroundWithGridCommand(new HashSet<ICell>(Arrays.asList(cell("c12"), cell("c13"), cell("c22"), cell("c23"))));
		assertTrue(surround.canExecute());
		surround.execute();
		assertEquals("2", cell("c12").valueOf("@rowspan"));
		assertEquals("2", cell("c12").valueOf("@colspan"));
		// the top cell holds a new 2 x 2 grid; the unit of c12 is in its first cell, c13 is empty
		java.util.List<IRow> rows = cell("c12").getGrid().getRowList();
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("lu2"), ids(rows.get(0).getCellList().get(0)));
		assertTrue(ids(rows.get(0).getCellList().get(1)).isEmpty());
		assertEquals(2, rows.get(1).getCellList().size());
		// Cells outside the selection keep their units.
		assertEquals(Arrays.asList("lu1"), ids(cell("c11")));

		// Undo removes the nested grid and the span and gives c12 its unit back.
		surround.undo();
		assertNull(cell("c12").getGrid());
		assertEquals("", cell("c12").valueOf("@rowspan"));
		assertEquals(Arrays.asList("lu2"), ids(cell("c12")));
		// an L-shaped selection is no rectangle
		assertTrue(new SurroundWithGridCommand(new HashSet<ICell>(Arrays.asList(cell("c11"), cell("c12"), cell("c22")))).isInvalidSelection());
	}

	@Test
	public void aUnitMovedToAnotherCellGoesBackOnUndo() {
		// lu2 moves into c11 ahead of lu1; the third argument is the sibling it is inserted
		// before, as the order lu2, lu1 shows.
		MoveElementCommand move = new MoveElementCommand(project.getElementById("lu2"), cell("c11"), project.getElementById("lu1"));
		move.execute();
		assertEquals(Arrays.asList("lu2", "lu1"), ids(cell("c11")));
		// Undo restores both the source cell and the order of the target cell.
		move.undo();
		assertEquals(Arrays.asList("lu1"), ids(cell("c11")));
		assertEquals(Arrays.asList("lu2"), ids(cell("c12")));
	}

	private static java.util.List<String> ids(ICell cell) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.cyderex.ide.model.IWebMLElement child : com.cyderex.ide.core.LayoutHelper.getCellChildren(cell)) {
			ids.add(child.valueOf("@id"));
		}
		return ids;
	}
}
