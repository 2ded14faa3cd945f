package com.cyderex.ide.model;

/**
 * The custom link propagations: element <CustomLinkPropagations> of the web project model.
 */
public interface ICustomLinkPropagations extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "CustomLinkPropagations";
}
