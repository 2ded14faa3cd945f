package com.cyderex.ide.model;

/**
 * The pattern configuration: element <PatternConfiguration> of the web project model.
 */
public interface IPatternConfiguration extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "PatternConfiguration";
}
