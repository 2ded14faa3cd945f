package com.cyderex.ide.model;

/**
 * The OK link: element <OKLink> of the web project model.
 */
public interface IOKLink extends IGenericLink {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "OKLink";
}
