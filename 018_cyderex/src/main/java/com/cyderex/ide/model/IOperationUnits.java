package com.cyderex.ide.model;

/**
 * The operation units: element <OperationUnits> of the web project model.
 */
public interface IOperationUnits extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "OperationUnits";
}
