package com.cyderex.ide.model;

/**
 * The SMTP server configuration: element <SMTPServerConfiguration> of the web project model.
 */
public interface ISMTPServerConfiguration extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "SMTPServerConfiguration";
}
