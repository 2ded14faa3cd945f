package com.cyderex.ide.model;

/**
 * The database configuration: element <DatabaseConfiguration> of the web project model.
 */
public interface IDatabaseConfiguration extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "DatabaseConfiguration";
}
