/*
 * Wraps an SMTPServer element that has no accessors of its own. ServiceDataProviders returns these
 * from its SMTPServer children, and ISMTPServer is the key for its clipboard handler.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISMTPServer;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Implementation of {@link ISMTPServer}.
 */
public class SMTPServer extends WebMLElement implements ISMTPServer {

	public static final QName QNAME = getQName("SMTPServer");

	private static final Class<ISMTPServer> PUBLIC_TYPE = ISMTPServer.class;

	public SMTPServer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public Class<ISMTPServer> getPublicType() {
		return PUBLIC_TYPE;
	}
}
