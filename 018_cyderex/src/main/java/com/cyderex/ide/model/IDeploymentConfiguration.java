/*
 * Typed view of a DeploymentConfiguration, which WebProject lists and which itself lists database
 * and SMTP server configuration elements.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The deployment configuration: element <DeploymentConfiguration> of the web project model.
 */
public interface IDeploymentConfiguration extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "DeploymentConfiguration";

	List<IDatabaseConfiguration> getDatabaseConfigurationList();

	List<ISMTPServerConfiguration> getSMTPServerConfigurationList();
}
