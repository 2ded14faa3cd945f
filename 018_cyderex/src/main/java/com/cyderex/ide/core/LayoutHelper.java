/*
 * Static queries on layout grids. Cell spans are read from the rowspan and colspan attributes, and
 * a cell's placed content is picked from its layout-namespace children. What a unit's layout can
 * place comes from its unit type's scripts, run through LinkHelper.runUnitScript, so script
 * exceptions reach the caller. getAvailableLayoutElementIds resolves a layout unit's content unit
 * and sends each kind to the matching lookup.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Layout grid questions: the span of a cell and the content a cell places.
 */
public final class LayoutHelper {

	/**
	 * Only static methods; never instantiated.
	 */
	private LayoutHelper() {
	}

	/**
	 * The number of rows (rowSpan true) or columns the cell covers; at least 1.
	 */
	public static int getSpan(ICell cell, boolean rowSpan) {
		// NumberUtils.toInt falls back to 1 for a missing or non-numeric value, and Math.max lifts
		// zero or negative spans. For example, "3" gives 3, "x" gives 1 and "0" gives 0, which
		// becomes 1.
		int span = NumberUtils.toInt(cell.valueOf(rowSpan ? "@rowspan" : "@colspan"), 1);
		return Math.max(span, 1);
	}

	/**
	 * What the cell (or custom location) places (layout units, sub-pages, nested grids,
	 * attributes, fields, links): its children in the layout namespace, without its conditions.
	 */
	public static List<IWebMLElement> getCellChildren(IWebMLElement cell) {
		List<IWebMLElement> children = new ArrayList<IWebMLElement>();
		// The XPath keeps every child in the layout namespace whose local name does not begin with
		// "Conditional". Each match is cast to IWebMLElement, so any other element type there
		// would throw ClassCastException.
		for (IMFElement child : cell.<IMFElement> selectElements("layout:*[not(starts-with(local-name(), 'Conditional'))]")) {
			children.add((IWebMLElement) child);
		}
		return children;
	}

	/**
	 * The attributes of the unit that its layout can place, by its type's LayoutAttributes script;
	 * none if the type places no attributes.
	 */
	public static List<String> getAvailableLayoutAttributeIds(IContentUnit unit) throws Exception {
		IUnitType unitType = UnitHelper.getUnitType(unit);
		// A unit with no resolvable type, or whose type does not support layout attributes, gives
		// a new empty list without running any script.
		return unitType != null && unitType.supportsLayoutAttributes()
				? LinkHelper.runUnitScript(unitType.getLayoutAttributesScriptText(), unit) : new ArrayList<String>();
	}

	/** The fields of the unit that its layout can place, by its type's LayoutFields script. */
	public static List<String> getAvailableLayoutFieldIds(IContentUnit unit) throws Exception {
		IUnitType unitType = UnitHelper.getUnitType(unit);
		return unitType != null && unitType.supportsLayoutFields()
				? LinkHelper.runUnitScript(unitType.getLayoutFieldsScriptText(), unit) : new ArrayList<String>();
	}

	/** The links of the unit that its layout can place, by its type's LayoutLinks script. */
	public static List<String> getAvailableLayoutLinkIds(IContentUnit unit) throws Exception {
		IUnitType unitType = UnitHelper.getUnitType(unit);
		return unitType != null && unitType.supportsLayoutLinks()
				? LinkHelper.runUnitScript(unitType.getLayoutLinksScriptText(), unit) : new ArrayList<String>();
	}

	/**
	 * What the layout unit's content unit (@unitId) can place of a kind: "attributes", "fields"
	 * or "links"; none for another kind or without content unit.
	 */
	public static List<String> getAvailableLayoutElementIds(ILayoutUnit layoutUnit, String type) throws Exception {
		// The @unitId value is looked up by id in the layout unit's model. Anything that is not a
		// content unit, null included, ends in the empty list below.
		IMFElement unit = layoutUnit.getElementById(layoutUnit.valueOf("@unitId"));
		if (!(unit instanceof IContentUnit)) {
			return new ArrayList<String>();
		} else if ("attributes".equals(type)) {
			return getAvailableLayoutAttributeIds((IContentUnit) unit);
		} else if ("fields".equals(type)) {
			return getAvailableLayoutFieldIds((IContentUnit) unit);
		} else if ("links".equals(type)) {
			return getAvailableLayoutLinkIds((IContentUnit) unit);
		}
		// Kind names are compared case-sensitively, so "Attributes" or any other value falls
		// through to an empty list.
		return new ArrayList<String>();
	}
}
