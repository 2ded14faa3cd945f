/*
 * Exposes a layout "CustomLocation" element with the same contents a cell holds: units, sub-pages,
 * attributes, fields, links and at most one grid, each read through a "layout:" child path.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ICustomLocation;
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
 * Implementation of {@link ICustomLocation}.
 */
public class CustomLocation extends WebMLElement implements ICustomLocation {

	/**
	 * Bound to the element in the "layout:" namespace, so every child path below carries the same
	 * prefix.
	 */
	public static final QName QNAME = getQName("layout:CustomLocation");

	/**
	 * Returned by getPublicType as the interface this element is seen as.
	 */
	private static final Class<ICustomLocation> PUBLIC_TYPE = ICustomLocation.class;

	public CustomLocation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ICustomLocation> getPublicType() {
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

	public List<ILayoutAttribute> getLayoutAttributeList() {
		// Layout attributes are "layout:Attribute" elements, not the data model's Attribute class.
		return selectElements("layout:Attribute");
	}

	public List<ILayoutField> getLayoutFieldList() {
		return selectElements("layout:Field");
	}

	public List<ILayoutLink> getLayoutLinkList() {
		return selectElements("layout:Link");
	}
}
