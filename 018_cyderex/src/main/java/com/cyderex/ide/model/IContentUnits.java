package com.cyderex.ide.model;

/**
 * The content units: element <ContentUnits> of the web project model.
 */
public interface IContentUnits extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ContentUnits";
}
