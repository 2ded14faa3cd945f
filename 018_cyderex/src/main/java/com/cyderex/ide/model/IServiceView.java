/*
 * Service view element, giving its ports and its jobs as two separate lists.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The service view: element <ServiceView> of the web project model.
 */
public interface IServiceView extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ServiceView";

	List<IPort> getPortList();

	List<IJob> getJobList();
}
