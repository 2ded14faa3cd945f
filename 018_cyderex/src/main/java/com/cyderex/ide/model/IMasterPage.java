package com.cyderex.ide.model;

/**
 * The master page: element <MasterPage> of the web project model.
 */
public interface IMasterPage extends IGenericPage {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "MasterPage";
}
