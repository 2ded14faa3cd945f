/*
 * Typed view of a layout:Grid, which cells, custom locations and pages return, listing its rows.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The grid: element <layout:Grid> of the web project model.
 */
public interface IGrid extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Grid";

	List<IRow> getRowList();
}
