/*
 * Typed view of a LinkParameter; it lists further LinkParameter elements, so parameters can nest
 * to any depth.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The link parameter: element <LinkParameter> of the web project model.
 */
public interface ILinkParameter extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "LinkParameter";

	List<ILinkParameter> getLinkParameterList();
}
