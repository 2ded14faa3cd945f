package com.cyderex.ide.model;

/**
 * The conditional attribute layout: element <layout:ConditionalAttributeLayout> of the web project model.
 */
public interface IConditionalAttributeLayout extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalAttributeLayout";
}
