package com.cyderex.ide.model;

/**
 * The conditional link disable: element <layout:ConditionalLinkDisable> of the web project model.
 */
public interface IConditionalLinkDisable extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalLinkDisable";
}
