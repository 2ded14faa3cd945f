package com.cyderex.ide.model;

/**
 * The running profile: element <RunningProfile> of the web project model.
 */
public interface IRunningProfile extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "RunningProfile";
}
