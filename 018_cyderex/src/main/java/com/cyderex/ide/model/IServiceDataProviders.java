/*
 * Container of the providers a project uses: databases, SMTP servers, web service providers and
 * generic service data providers, each kind returned as its own list.
 */
package com.cyderex.ide.model;

import java.util.List;

/**
 * The service data providers: element <ServiceDataProviders> of the web project model.
 */
public interface IServiceDataProviders extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ServiceDataProviders";

	List<IDatabase> getDatabaseList();

	List<ISMTPServer> getSMTPServerList();

	List<IWebServiceProvider> getWebServiceProviderList();

	List<IServiceDataProvider> getServiceDataProviderList();
}
