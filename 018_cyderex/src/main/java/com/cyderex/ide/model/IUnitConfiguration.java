package com.cyderex.ide.model;

/**
 * The unit configuration: element <layout:UnitConfiguration> of the web project model.
 */
public interface IUnitConfiguration extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:UnitConfiguration";
}
