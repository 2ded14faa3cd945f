package com.cyderex.ide.model;

/**
 * The layout parameter: element <layout:LayoutParameter> of the web project model.
 */
public interface ILayoutParameter extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:LayoutParameter";
}
