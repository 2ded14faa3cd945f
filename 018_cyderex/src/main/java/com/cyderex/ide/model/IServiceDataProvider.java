package com.cyderex.ide.model;

/**
 * The service data provider: element <ServiceDataProvider> of the web project model.
 */
public interface IServiceDataProvider extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "ServiceDataProvider";
}
