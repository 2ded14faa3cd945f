package com.cyderex.ide.model;

/**
 * The layout field: element <layout:Field> of the web project model.
 */
public interface ILayoutField extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Field";
}
