/*
 * Abstract ending page whose subclasses must also supply a CredentialsInfo through
 * getCredentialsInfo; its package-private constructor passes the wizard part up to the parent
 * class.
 */
package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.CredentialsInfo;

public abstract class AbstractStartupWizardProfessionalEndingPagePart extends
		AbstractStartupWizardEndingPagePart {

	AbstractStartupWizardProfessionalEndingPagePart(
			final StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	public abstract CredentialsInfo getCredentialsInfo();

}
