package com.cyderex.ide.model;

/**
 * The link: element <Link> of the web project model.
 */
public interface ILink extends IGenericLink {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Link";
}
