/*
 * Typed view of an Alternative element, whose only accessor returns a list of IPage elements.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The alternative: element <Alternative> of the web project model.
 */
public interface IAlternative extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Alternative";

	List<IPage> getPageList();
}
