package com.cyderex.ide.model;

/**
 * The conditional grid visibility: element <layout:ConditionalGridVisibility> of the web project model.
 */
public interface IConditionalGridVisibility extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalGridVisibility";
}
