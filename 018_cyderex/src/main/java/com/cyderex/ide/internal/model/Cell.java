/*
 * Exposes a layout "Cell" element and the layout content it holds: units, sub-pages, attributes,
 * fields, links and at most one grid, each read through a child path in the "layout:" namespace.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutLink;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.ISubPage;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ICell}.
 */
public class Cell extends WebMLElement implements ICell {

	/**
	 * The cell is in the layout namespace, so every child path below also carries the "layout:"
	 * prefix.
	 */
	public static final QName QNAME = getQName("layout:Cell");

	private static final Class<ICell> PUBLIC_TYPE = ICell.class;

	public Cell(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ICell> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<ILayoutUnit> getLayoutUnitList() {
		return selectElements("layout:Unit");
	}

	public List<ISubPage> getSubPageList() {
		return selectElements("layout:SubPage");
	}

	public IGrid getGrid() {
		// Reads a single grid, unlike the list getters; selectSingleElement returns one match.
		return selectSingleElement("layout:Grid");
	}

	/**
	 * Layout attributes are "layout:Attribute" elements, not the data model's Attribute class.
	 */
	public List<ILayoutAttribute> getLayoutAttributeList() {
		return selectElements("layout:Attribute");
	}

	public List<ILayoutField> getLayoutFieldList() {
		return selectElements("layout:Field");
	}

	public List<ILayoutLink> getLayoutLinkList() {
		return selectElements("layout:Link");
	}
}
