package com.cyderex.ide.model;

/**
 * The link sequence: element <LinkSequence> of the web project model.
 */
public interface ILinkSequence extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "LinkSequence";
}
