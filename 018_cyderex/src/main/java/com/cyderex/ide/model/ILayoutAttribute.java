package com.cyderex.ide.model;

/**
 * The layout attribute: element <layout:Attribute> of the web project model.
 */
public interface ILayoutAttribute extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Attribute";
}
