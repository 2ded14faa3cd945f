package com.cyderex.ide.model;

/**
 * The deployment task: element <DeploymentTask> of the web project model.
 */
public interface IDeploymentTask extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "DeploymentTask";
}
