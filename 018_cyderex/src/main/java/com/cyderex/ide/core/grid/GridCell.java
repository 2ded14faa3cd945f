/*
 * Wraps one model cell; the spans are read again from the cell through LayoutHelper on each call,
 * so they follow edits to the model.
 */
package com.cyderex.ide.core.grid;

import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.model.ICell;

/**
 * A visible cell of a grid and the rows and columns it covers.
 */
public class GridCell extends GridItem {

	GridCell(ICell cell) {
		super(cell);
	}

	public ICell getModelCell() {
		return (ICell) element;
	}

	public int getRowSpan() {
		return LayoutHelper.getSpan(getModelCell(), true);
	}

	public int getColumnSpan() {
		return LayoutHelper.getSpan(getModelCell(), false);
	}
}
