/*
 * Concrete SMTP server section that passes true to the shared base.
 */
package com.cyderex.ide.ui.properties;

public class SMTPServerConfigurationPropertySection extends AbstractSMTPServerPropertySection {		
	public SMTPServerConfigurationPropertySection()   {
		super(true);
	}
}
