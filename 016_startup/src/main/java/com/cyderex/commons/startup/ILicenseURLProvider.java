/*
 * Supplies the license page address for a configuration. The default implementation derives it
 * from SerialTypeHelper's base URL by inserting a suffix before ".html", and caches the result.
 */
package com.cyderex.commons.startup;

import org.apache.commons.lang.StringUtils;

interface ILicenseURLProvider {

	public String getLicenseURL(Configuration configuration);

	// =============================================================================
	// =============================================================================

	final static class DefaultLicenseURLProvider implements ILicenseURLProvider {

		private String licenseURL;

		private final String licenseURLsuffix;

		// --------------------------------------------------------

		public DefaultLicenseURLProvider(String licenseURLsuffix) {
			super();

			this.licenseURLsuffix = licenseURLsuffix;
		}

		// --------------------------------------------------------

		@Override
		public String getLicenseURL(Configuration configuration) {
			// Cached after the first non-null result; a null result is not cached and is
			// recomputed on the next call. The configuration argument does not affect the result.
			if (this.licenseURL == null) {
				this.licenseURL = this.computeLicenseURL();
			}
			return this.licenseURL;
		}

		// --------------------------------------------------------

		private String computeLicenseURL() {
			if (SerialTypeHelper.LICENSE_URL_AS_STRING == null)
				return null;

			// Every ".html" occurrence gets the suffix: with suffix "pro", "license.html" becomes
			// "license_pro.html".
			return StringUtils.replace(SerialTypeHelper.LICENSE_URL_AS_STRING.toString(), ".html", "_"
					+ this.licenseURLsuffix + ".html");
		}

	}

}
