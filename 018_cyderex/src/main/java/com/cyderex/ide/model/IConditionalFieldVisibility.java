package com.cyderex.ide.model;

/**
 * The conditional field visibility: element <layout:ConditionalFieldVisibility> of the web project model.
 */
public interface IConditionalFieldVisibility extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalFieldVisibility";
}
