/*
 * Wraps a layout:Grid element, the one that modules and master pages return from getGrid, and
 * lists its layout:Row children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IGrid}.
 */
public class Grid extends WebMLElement implements IGrid {

	public static final QName QNAME = getQName("layout:Grid");

	private static final Class<IGrid> PUBLIC_TYPE = IGrid.class;

	public Grid(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IGrid> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IRow> getRowList() {
		return selectElements("layout:Row");
	}
}
