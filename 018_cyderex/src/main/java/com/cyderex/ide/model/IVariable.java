package com.cyderex.ide.model;

/**
 * The variable: element <Variable> of the web project model.
 */
public interface IVariable extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Variable";
}
