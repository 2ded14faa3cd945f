/*
 * Wraps a DatabaseConfiguration element, the kind
 * DeploymentConfiguration.getDatabaseConfigurationList returns, and reports IDatabaseConfiguration
 * as its public type without adding accessors of its own.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDatabaseConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IDatabaseConfiguration}.
 */
public class DatabaseConfiguration extends WebMLElement implements IDatabaseConfiguration {

	public static final QName QNAME = getQName("DatabaseConfiguration");

	private static final Class<IDatabaseConfiguration> PUBLIC_TYPE = IDatabaseConfiguration.class;

	public DatabaseConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IDatabaseConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}
}
