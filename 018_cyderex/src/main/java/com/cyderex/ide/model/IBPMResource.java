package com.cyderex.ide.model;

/**
 * The BPM resource: element <BPMResource> of the web project model.
 */
public interface IBPMResource extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "BPMResource";
}
