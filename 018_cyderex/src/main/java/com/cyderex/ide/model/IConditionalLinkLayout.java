package com.cyderex.ide.model;

/**
 * The conditional link layout: element <layout:ConditionalLinkLayout> of the web project model.
 */
public interface IConditionalLinkLayout extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalLinkLayout";
}
