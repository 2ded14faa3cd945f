/*
 * Typed view of a ConditionExpression, whose content is read through getTextValue as an
 * ITextValue.
 */
package com.cyderex.ide.model;

/**
 * The condition expression: element <ConditionExpression> of the web project model.
 */
public interface IConditionExpression extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ConditionExpression";

	ITextValue getTextValue();
}
