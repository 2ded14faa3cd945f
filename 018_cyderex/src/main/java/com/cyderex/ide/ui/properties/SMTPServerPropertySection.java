/*
 * Concrete SMTP server section that passes false to the shared base.
 */
package com.cyderex.ide.ui.properties;

public class SMTPServerPropertySection extends AbstractSMTPServerPropertySection {		
	public SMTPServerPropertySection()  {
		super(false);
	}
}
