/*
 * Wraps a DeploymentConfiguration element and groups the settings it holds, database
 * configurations and SMTP server configurations, each read as a typed list of its direct children.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDatabaseConfiguration;
import com.cyderex.ide.model.IDeploymentConfiguration;
import com.cyderex.ide.model.ISMTPServerConfiguration;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDeploymentConfiguration}.
 */
public class DeploymentConfiguration extends WebMLElement implements IDeploymentConfiguration {

	public static final QName QNAME = getQName("DeploymentConfiguration");

	private static final Class<IDeploymentConfiguration> PUBLIC_TYPE = IDeploymentConfiguration.class;

	public DeploymentConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDeploymentConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Both lists take direct children by element name, so a database or SMTP configuration nested
	 * below some other element is not returned.
	 */
	public List<IDatabaseConfiguration> getDatabaseConfigurationList() {
		return selectElements("DatabaseConfiguration");
	}

	public List<ISMTPServerConfiguration> getSMTPServerConfigurationList() {
		return selectElements("SMTPServerConfiguration");
	}
}
