package com.cyderex.ide.model;

/**
 * The context parameter: element <ContextParameter> of the web project model.
 */
public interface IContextParameter extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ContextParameter";
}
