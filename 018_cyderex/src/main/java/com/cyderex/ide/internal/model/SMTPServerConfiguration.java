/*
 * Wraps an SMTPServerConfiguration element that has no accessors of its own. It inherits the
 * comment, property and project lookups from WebMLElement, and ISMTPServerConfiguration is the key
 * for its clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISMTPServerConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISMTPServerConfiguration}.
 */
public class SMTPServerConfiguration extends WebMLElement implements ISMTPServerConfiguration {

	public static final QName QNAME = getQName("SMTPServerConfiguration");

	private static final Class<ISMTPServerConfiguration> PUBLIC_TYPE = ISMTPServerConfiguration.class;

	public SMTPServerConfiguration(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISMTPServerConfiguration> getPublicType() {
		return PUBLIC_TYPE;
	}
}
