/*
 * Typed view of a layout:Cell, with the same accessors as ICustomLocation: layout units,
 * sub-pages, a grid, and layout attributes, fields and links.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The cell: element <layout:Cell> of the web project model.
 */
public interface ICell extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Cell";

	List<ILayoutUnit> getLayoutUnitList();

	List<ISubPage> getSubPageList();

	IGrid getGrid();

	List<ILayoutAttribute> getLayoutAttributeList();

	List<ILayoutField> getLayoutFieldList();

	List<ILayoutLink> getLayoutLinkList();
}
