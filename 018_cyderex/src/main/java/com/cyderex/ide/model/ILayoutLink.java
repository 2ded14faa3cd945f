package com.cyderex.ide.model;

/**
 * The layout link: element <layout:Link> of the web project model.
 */
public interface ILayoutLink extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:Link";
}
