package com.cyderex.ide.model;

/**
 * The conditional cell visibility: element <layout:ConditionalCellVisibility> of the web project model.
 */
public interface IConditionalCellVisibility extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "layout:ConditionalCellVisibility";
}
