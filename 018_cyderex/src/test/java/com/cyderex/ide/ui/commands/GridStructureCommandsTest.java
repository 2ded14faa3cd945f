/*
 * Runs the grid commands against a page grid and checks the cell ids of each row after execute and
 * after undo. The grid is four columns wide and three rows tall. c11 spans all three rows of the
 * first column and c12 spans the second and third columns of the first row, so rows r2 and r3
 * start at the second column. grid() prints the rows as lists of cell ids, so a new cell without
 * an id shows as an empty entry. The @Before method reloads the grid for every test.
 */
package com.cyderex.ide.ui.commands;

import static org.junit.Assert.*;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelInitializer;
import com.cyderex.ide.model.WebModelTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Rows and columns added to and removed from a page's layout grid, with undo. A removed row
 * or column shortens the spans that reach into it.
 */
public class GridStructureCommandsTest {

	private IWebProject project;

	@Before
	public void load() throws Exception {
		WebModelTest.registerModel();
		project = WebModelTest.load("<WebProject id='wp' xmlns:layout='" + WebMLModelInitializer.LAYOUT_NS + "'>"
				+ "<WebModel><SiteView id='sv1' homePage='page1'><Page id='page1'><layout:Grid id='g1'>"
				+ "<layout:Row id='r1'><layout:Cell id='c11' rowspan='3'/><layout:Cell id='c12' colspan='2'/><layout:Cell id='c13'/></layout:Row>"
				+ "<layout:Row id='r2'><layout:Cell id='c21'/><layout:Cell id='c22'/><layout:Cell id='c23'/></layout:Row>"
				+ "<layout:Row id='r3'><layout:Cell id='c31'/><layout:Cell id='c32'/><layout:Cell id='c33'/></layout:Row>"
				+ "</layout:Grid></Page></SiteView></WebModel></WebProject>");
	}

	private ICell cell(String id) {
		return (ICell) project.getElementById(id);
	}

	/** The grid as rows of cell ids ("" for a new cell). */
	private String grid() {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (IRow row : ((IGrid) project.getElementById("g1")).getRowList()) {
			List<String> cells = new ArrayList<String>();
			for (ICell cell : row.getCellList()) {
				cells.add(cell.valueOf("@id"));
			}
			rows.add(cells);
		}
		return rows.toString();
	}

	@Test
	public void addRowAndColumnAfterACellWithUndo() {
		String before = grid();
		// The new row after c12's row gets three cells, not four, because its first column stays
		// under c11's span.
		AddRowAfterCommand addRow = new AddRowAfterCommand(cell("c12"));
		addRow.execute();
		assertEquals("[[c11, c12, c13], [, , ], [c21, c22, c23], [c31, c32, c33]]", grid());
		addRow.undo();
		assertEquals(before, grid());

		// Adding a column after c22, the third column, adds one empty cell to each row; in the
		// first row it lands after c12, whose span ends at that column.
		AddColumnAfterCommand addColumn = new AddColumnAfterCommand(cell("c22"));
		addColumn.execute();
		assertEquals("[[c11, c12, , c13], [c21, c22, , c23], [c31, c32, , c33]]", grid());
		addColumn.undo();
		assertEquals(before, grid());
	}

	@Test
	public void removingARowOrColumnShortensTheSpansThroughItAndUndoRestores() {
		String before = grid();
		// Removing r2 drops c21 to c23 and shortens c11's rowspan from 3 to 2, because c11 reached
		// into the removed row; undo restores both.
		RemoveRowCommand removeRow = new RemoveRowCommand(cell("c22"));
		removeRow.execute();
		assertEquals("[[c11, c12, c13], [c31, c32, c33]]", grid());
		assertEquals("2", cell("c11").valueOf("@rowspan"));
		removeRow.undo();
		assertEquals(before, grid());
		assertEquals("3", cell("c11").valueOf("@rowspan"));

		// Removing c23's column takes c13 and c33 as well. c12's colspan attribute then reads as
		// an empty string, and undo restores the three cells and colspan 2.
		RemoveColumnCommand removeColumn = new RemoveColumnCommand(cell("c23"));
		removeColumn.execute();
		assertEquals("[[c11, c12], [c21, c22], [c31, c32]]", grid());
		assertEquals("", cell("c12").valueOf("@colspan"));
		removeColumn.undo();
		assertEquals(before, grid());
		assertEquals("2", cell("c12").valueOf("@colspan"));
	}

	@Test
	public void removingTheColumnOfARowWithOneSpanningCellKeepsTheOtherRows() throws Exception {
		// The first row is a single cell spanning both columns. Removing that cell's column
		// empties the first row but removes only c21 from the second, leaving c22.
		project = WebModelTest.load("<WebProject id='wp' xmlns:layout='" + WebMLModelInitializer.LAYOUT_NS + "'>"
				+ "<WebModel><SiteView id='sv1' homePage='page1'><Page id='page1'><layout:Grid id='g1'>"
				+ "<layout:Row id='r1'><layout:Cell id='c11' colspan='2'/></layout:Row>"
				+ "<layout:Row id='r2'><layout:Cell id='c21'/><layout:Cell id='c22'/></layout:Row>"
				+ "</layout:Grid></Page></SiteView></WebModel></WebProject>");
		new RemoveColumnCommand(cell("c11")).execute();
		assertEquals("[[], [c22]]", grid());
	}
}
