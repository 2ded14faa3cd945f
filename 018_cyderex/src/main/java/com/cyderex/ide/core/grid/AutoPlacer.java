/*
 * Static helpers that build layout model elements for new content. createGrid attaches a filled
 * grid to a page at once. placeOnGrid only finds the first free cell through GridHelper and
 * builds, without attaching, the sub-page or layout unit that refers to the element by id. The
 * caller adds the returned layout element to the returned cell, so the model is left unchanged
 * when no cell is free.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IWebMLElement;

/**
 * Places new pages and units in the layout of their page.
 */
public final class AutoPlacer {

	private AutoPlacer() {
	}

	/**
	 * Gives the page a new grid of rows x columns empty cells.
	 */
	public static IGrid createGrid(IMFElement page, int rows, int columns, IMFRootElement root) {
		// Elements come from the factory of the root's model, so they belong to the same model as
		// the page.
		MFFactory factory = MFRegistry.getModelFactory(root.getModelId());
		MFElement grid = (MFElement) factory.createElement(IGrid.class);
		for (int i = 0; i < rows; i++) {
			MFElement row = (MFElement) factory.createElement(IRow.class);
			for (int j = 0; j < columns; j++) {
				// Cells are appended in order, so row i holds columns 0 to columns-1; zero rows or
				// columns give an empty grid or empty rows.
				row.addChild(factory.createElement(ICell.class), null);
			}
			grid.addChild(row, null);
		}
		((MFElement) page).addChild(grid, null);
		return (IGrid) grid;
	}

	/**
	 * The layout element that places the element (a sub-page for a page, a placed unit for a unit)
	 * and the free cell it goes in, in the layout that shows its container (a page, or an
	 * alternative of a page). The layout element is not added yet; either is null when there is no
	 * free place.
	 */
	public static Pair<IMFElement, IMFElement> placeOnGrid(IMFElement element, IMFElement container) {
		// An alternative is laid out in its page, so the search uses the alternative's parent.
		IMFElement page = container instanceof IAlternative ? container.getParentElement() : container;
		IAbstractPage topLevelPage = WebModelHelper.getTopLevelAbstractPage(page);
		// The free cell is sought for the page itself rather than its top-level page, so a nested
		// page finds a cell in the sub-page that shows it.
		IMFElement location = topLevelPage != null && page instanceof IWebMLElement ? new GridHelper(topLevelPage)
				.getFirstFreeLocation((IWebMLElement) page) : null;
		if (location == null) {
			return new Pair<IMFElement, IMFElement>(null, null);
		}
		MFFactory factory = MFRegistry.getModelFactory(element.getModelId());
		MFElement layoutElement;
		if (element instanceof IPage) {
			layoutElement = (MFElement) factory.createElement(ISubPage.class);
			// The reference is made by id, so the element must already carry its id.
			layoutElement.setAttribute("pageId", element.valueOf("@id"));
		} else {
			layoutElement = (MFElement) factory.createElement(ILayoutUnit.class);
			layoutElement.setAttribute("unitId", element.valueOf("@id"));
		}
		return new Pair<IMFElement, IMFElement>(location, layoutElement);
	}
}
