/*
 * Typed view of a layout:Unit, which cells and custom locations list, giving its layout
 * attributes, fields and links.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The layout unit: element <layout:Unit> of the web project model.
 */
public interface ILayoutUnit extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Unit";

	List<ILayoutAttribute> getLayoutAttributeList();

	List<ILayoutField> getLayoutFieldList();

	List<ILayoutLink> getLayoutLinkList();
}
