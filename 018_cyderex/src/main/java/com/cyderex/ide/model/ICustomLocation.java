/*
 * Typed view of a layout:CustomLocation. It declares exactly the accessors of ICell, so the same
 * kinds of content can be read from either.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The custom location: element <layout:CustomLocation> of the web project model.
 */
public interface ICustomLocation extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:CustomLocation";

	List<ILayoutUnit> getLayoutUnitList();

	List<ISubPage> getSubPageList();

	IGrid getGrid();

	List<ILayoutAttribute> getLayoutAttributeList();

	List<ILayoutField> getLayoutFieldList();

	List<ILayoutLink> getLayoutLinkList();
}
