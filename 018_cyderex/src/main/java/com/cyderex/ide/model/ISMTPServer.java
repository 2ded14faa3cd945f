package com.cyderex.ide.model;

/**
 * The SMTP server: element <SMTPServer> of the web project model.
 */
public interface ISMTPServer extends IWebMLElement {

	/**
	 * The qualified name of the element.
	 */
	String QUALIFIED_NAME = "SMTPServer";
}
