package com.cyderex.ide.model;

/**
 * The comment: element <Comment> of the web project model.
 */
public interface IComment extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "Comment";
}
