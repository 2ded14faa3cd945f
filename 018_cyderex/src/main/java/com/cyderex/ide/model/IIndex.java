package com.cyderex.ide.model;

/**
 * The index: element <temp:Index> of the web project model.
 */
public interface IIndex extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:Index";
}
