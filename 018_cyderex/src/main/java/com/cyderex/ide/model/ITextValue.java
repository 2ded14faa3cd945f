package com.cyderex.ide.model;

/**
 * The text value: element <TextValue> of the web project model.
 */
public interface ITextValue extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "TextValue";
}
