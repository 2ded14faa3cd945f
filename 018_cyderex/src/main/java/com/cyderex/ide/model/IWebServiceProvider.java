package com.cyderex.ide.model;

/**
 * The web service provider: element <WebServiceProvider> of the web project model.
 */
public interface IWebServiceProvider extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "WebServiceProvider";
}
