package com.cyderex.ide.model;

/**
 * The schema: element <temp:Schema> of the web project model.
 */
public interface ISchema extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:Schema";
}
