package com.cyderex.ide.model;

/**
 * The property: element <Property> of the web project model.
 */
public interface IProperty extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Property";
}
