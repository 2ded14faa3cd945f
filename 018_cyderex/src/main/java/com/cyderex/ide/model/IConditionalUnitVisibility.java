package com.cyderex.ide.model;

/**
 * The conditional unit visibility: element <layout:ConditionalUnitVisibility> of the web project model.
 */
public interface IConditionalUnitVisibility extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalUnitVisibility";
}
