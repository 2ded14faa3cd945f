/*
 * Wraps the JSON "apps" array that PhoneGapBuildClient.getApplications unwraps into Application
 * objects.
 */
package com.cyderex.commons.phonegap.build;

import org.codehaus.jackson.annotate.JsonProperty;

final class Apps {

	@JsonProperty("apps") private Application[] applications;

	public Application[] getApplications() {
		return applications;
	}
}
