package com.cyderex.ide.model;

/**
 * The conditional field disable: element <layout:ConditionalFieldDisable> of the web project model.
 */
public interface IConditionalFieldDisable extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalFieldDisable";
}
