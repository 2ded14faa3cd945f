package com.cyderex.ide.model;

/**
 * The sub type: element <SubType> of the web project model.
 */
public interface ISubType extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "SubType";
}
