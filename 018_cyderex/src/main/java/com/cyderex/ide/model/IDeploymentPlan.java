/*
 * Typed view of a DeploymentPlan, one of WebProject's lists, exposing its deployment tasks.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The deployment plan: element <DeploymentPlan> of the web project model.
 */
public interface IDeploymentPlan extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "DeploymentPlan";

	List<IDeploymentTask> getDeploymentTaskList();
}
