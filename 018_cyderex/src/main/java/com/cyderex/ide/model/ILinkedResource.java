package com.cyderex.ide.model;

/**
 * The linked resource: element <LinkedResource> of the web project model.
 */
public interface ILinkedResource extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "LinkedResource";
}
