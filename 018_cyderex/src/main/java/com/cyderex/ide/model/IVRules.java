package com.cyderex.ide.model;

/**
 * The vrules: element <VRules> of the web project model.
 */
public interface IVRules extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "VRules";
}
