package com.cyderex.ide.model;

/**
 * The bundle key: element <BundleKey> of the web project model.
 */
public interface IBundleKey extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "BundleKey";
}
