package com.cyderex.ide.model;

/**
 * The conditional field layout: element <layout:ConditionalFieldLayout> of the web project model.
 */
public interface IConditionalFieldLayout extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalFieldLayout";
}
