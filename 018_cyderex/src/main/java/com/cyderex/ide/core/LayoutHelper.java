package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Layout grid questions: the span of a cell and the content a cell places.
 */
public final class LayoutHelper {

	private LayoutHelper() {
	}

	/**
	 * The number of rows (rowSpan true) or columns the cell covers; at least 1.
	 */
	public static int getSpan(ICell cell, boolean rowSpan) {
		int span = NumberUtils.toInt(cell.valueOf(rowSpan ? "@rowspan" : "@colspan"), 1);
		return Math.max(span, 1);
	}

	/**
	 * What the cell (or custom location) places (layout units, sub-pages, nested grids,
	 * attributes, fields, links): its children in the layout namespace, without its conditions.
	 */
	public static List<IWebMLElement> getCellChildren(IWebMLElement cell) {
		List<IWebMLElement> children = new ArrayList<IWebMLElement>();
		for (IMFElement child : cell.<IMFElement> selectElements("layout:*[not(starts-with(local-name(), 'Conditional'))]")) {
			children.add((IWebMLElement) child);
		}
		return children;
	}
}
