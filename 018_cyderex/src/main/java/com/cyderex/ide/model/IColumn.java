package com.cyderex.ide.model;

/**
 * The column: element <temp:Column> of the web project model.
 */
public interface IColumn extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:Column";
}
