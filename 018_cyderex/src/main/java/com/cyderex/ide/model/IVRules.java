package com.cyderex.ide.model;

/**
 * The validation rules: element <VRules> of the web project model.
 */
public interface IVRules extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "VRules";
}
