package com.cyderex.ide.model;

/**
 * The join column: element <db:JoinColumn> of the web project model.
 */
public interface IJoinColumn extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "db:JoinColumn";
}
