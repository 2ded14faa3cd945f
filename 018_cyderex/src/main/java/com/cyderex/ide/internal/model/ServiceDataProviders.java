/*
 * Wraps the container of external data sources and returns each kind as a separate typed list,
 * chosen by element name: databases, SMTP servers, web service providers and generic service data
 * providers. Each list holds direct children only, so no provider appears in two lists.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebServiceProvider;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IServiceDataProviders}.
 */
public class ServiceDataProviders extends WebMLElement implements IServiceDataProviders {

	public static final QName QNAME = getQName("ServiceDataProviders");

	private static final Class<IServiceDataProviders> PUBLIC_TYPE = IServiceDataProviders.class;

	public ServiceDataProviders(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IServiceDataProviders> getPublicType() {
		return PUBLIC_TYPE;
	}

	public List<IDatabase> getDatabaseList() {
		// Databases carry the db prefix, unlike the other provider kinds.
		return selectElements("db:Database");
	}

	public List<ISMTPServer> getSMTPServerList() {
		return selectElements("SMTPServer");
	}

	public List<IWebServiceProvider> getWebServiceProviderList() {
		return selectElements("WebServiceProvider");
	}

	public List<IServiceDataProvider> getServiceDataProviderList() {
		return selectElements("ServiceDataProvider");
	}
}
