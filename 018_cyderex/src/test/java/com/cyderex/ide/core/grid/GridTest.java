/*
 * Builds a new page page2 in site view sv1 of the shared model, gives it a 2 by 2 grid, and checks
 * the grid that GridHelper derives from it. It then places unit iu1 on page1 with AutoPlacer and
 * moves the unit between the two pages' cells to test isValidHierarchy. The steps depend on their
 * order: the colspan is set before the helper reads the grid, and the unit is added to c1 before
 * page1 is asked for a free cell.
 */
package com.cyderex.ide.core.grid;

import static org.junit.Assert.*;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebModelTest;

import org.junit.Test;

/**
 * Layout grid, model side: a page gets a grid, spans hide the cells they cover, a unit is placed in the
 * first free cell of its page, and a placement in another page's layout is wrong.
 */
public class GridTest {

	@Test
	public void gridSpansPlacementAndHierarchy() throws Exception {
		WebModelTest.registerModel();
		IWebProject project = WebModelTest.load(WebModelTest.MODEL);
		IPage page1 = (IPage) project.getElementById("page1");
		MFElement newPage = (MFElement) MFRegistry.getModelFactory(IWebMLElement.MODEL_ID).createElement(IPage.class);
		newPage.setAttribute("id", "page2");
		((MFElement) project.getElementById("sv1")).addChild(newPage, null);
		// Gives page2 two rows of two cells. Its first cell is then made to span both columns of
		// row 0.
		AutoPlacer.createGrid(newPage, 2, 2, project);
		ICell first = ((IPage) newPage).getGrid().getRowList().get(0).getCellList().get(0);
		((MFElement) first).setAttribute("colspan", "2");

		GridHelper helper = new GridHelper((IPage) newPage);
		Grid grid = (Grid) helper.getGridItem(((IPage) newPage).getGrid());
		assertEquals(2, grid.getRowCount());
		assertEquals(2, grid.getColumnCount());
		// Cell (0,1) is covered by the span of (0,0), so it is hidden and holds no item.
		assertTrue(grid.isHidden(0, 1));
		assertNull(grid.get(0, 1));
		assertEquals(2, grid.get(0, 0).getColumnSpan());
		// The spanning first cell is still empty, which makes it page2's first free location.
		assertSame(first, helper.getFirstFreeLocation((IPage) newPage));

		// the unit goes into the free cell of its own page, where it is valid
		Pair<IMFElement, IMFElement> placed = AutoPlacer.placeOnGrid(project.getElementById("iu1"), page1);
		assertSame(project.getElementById("c1"), placed.first);
		((MFElement) placed.first).addChild(placed.second, null);
		assertTrue(new GridHelper(page1).isValidHierarchy((IWebMLElement) placed.second).first);
		// With iu1 now in c1, page1 has no free cell left.
		assertNull(new GridHelper(page1).getFirstFreeLocation(page1));
		// moved into the other page's layout, it needs its own page as ancestor
		((MFElement) placed.first).removeChild(placed.second);
		((MFElement) first).addChild(placed.second, null);
		// Inside page2's cell the check fails and names page1 as the page the unit has to lie
		// under.
		Pair<Boolean, IMFElement> check = helper.isValidHierarchy((IWebMLElement) placed.second);
		assertFalse(check.first);
		assertSame(page1, check.second);
	}
}
