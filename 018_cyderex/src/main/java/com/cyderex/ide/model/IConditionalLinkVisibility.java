package com.cyderex.ide.model;

/**
 * The conditional link visibility: element <layout:ConditionalLinkVisibility> of the web project model.
 */
public interface IConditionalLinkVisibility extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalLinkVisibility";
}
