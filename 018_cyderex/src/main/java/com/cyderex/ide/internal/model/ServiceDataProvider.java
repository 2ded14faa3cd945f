/*
 * Wraps a ServiceDataProvider element that has no accessors of its own. ServiceDataProviders lists
 * these apart from databases, SMTP servers and web service providers, which use their own element
 * names.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IServiceDataProvider;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IServiceDataProvider}.
 */
public class ServiceDataProvider extends WebMLElement implements IServiceDataProvider {

	public static final QName QNAME = getQName("ServiceDataProvider");

	private static final Class<IServiceDataProvider> PUBLIC_TYPE = IServiceDataProvider.class;

	public ServiceDataProvider(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IServiceDataProvider> getPublicType() {
		return PUBLIC_TYPE;
	}
}
