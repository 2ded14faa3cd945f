/*
 * Row element of the layout namespace, whose cells come back as a list of ICell.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The row: element <layout:Row> of the web project model.
 */
public interface IRow extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Row";

	List<ICell> getCellList();
}
