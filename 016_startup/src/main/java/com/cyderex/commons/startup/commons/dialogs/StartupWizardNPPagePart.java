/*
 * Page part that adds nothing to its community ending base; it only passes the wizard on.
 */
package com.cyderex.commons.startup.commons.dialogs;

public final class StartupWizardNPPagePart extends AbstractStartupWizardCommunityEndingPagePart {

	/*
	 * Constructor
	 */
	StartupWizardNPPagePart(StartupWizardPart startupWizardPart) {
		super(startupWizardPart);
	}

	
}
