/*
 * Wraps a WebServiceProvider element with no accessors of its own. It only fixes the element's
 * QName and reports IWebServiceProvider as its public type, leaving everything else to
 * WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IWebServiceProvider;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link IWebServiceProvider}.
 */
public class WebServiceProvider extends WebMLElement implements IWebServiceProvider {

	public static final QName QNAME = getQName("WebServiceProvider");

	private static final Class<IWebServiceProvider> PUBLIC_TYPE = IWebServiceProvider.class;

	public WebServiceProvider(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<IWebServiceProvider> getPublicType() {
		return PUBLIC_TYPE;
	}
}
