package com.cyderex.ide.model;

/**
 * The foreign key: element <temp:ForeignKey> of the web project model.
 */
public interface IForeignKey extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:ForeignKey";
}
