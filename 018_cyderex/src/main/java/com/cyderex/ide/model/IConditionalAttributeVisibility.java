package com.cyderex.ide.model;

/**
 * The conditional attribute visibility: element <layout:ConditionalAttributeVisibility> of the web project model.
 */
public interface IConditionalAttributeVisibility extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalAttributeVisibility";
}
