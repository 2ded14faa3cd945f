/*
 * Typed container view whose one accessor lists IBPMResource elements; WebProject.getBPMResources
 * returns it.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The BPM resources: element <BPMResources> of the web project model.
 */
public interface IBPMResources extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "BPMResources";

	List<IBPMResource> getBPMResourceList();
}
