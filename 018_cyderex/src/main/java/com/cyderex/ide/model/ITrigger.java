package com.cyderex.ide.model;

/**
 * The trigger: element <Trigger> of the web project model.
 */
public interface ITrigger extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Trigger";
}
