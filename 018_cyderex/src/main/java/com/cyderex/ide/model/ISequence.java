package com.cyderex.ide.model;

/**
 * The sequence: element <temp:Sequence> of the web project model.
 */
public interface ISequence extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "temp:Sequence";
}
