/*
 * Container element whose getter returns its IRunningProfile children, each bound to class
 * RunningProfile by WebMLModelInitializer.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The running profiles: element <RunningProfiles> of the web project model.
 */
public interface IRunningProfiles extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "RunningProfiles";

	List<IRunningProfile> getRunningProfileList();
}
