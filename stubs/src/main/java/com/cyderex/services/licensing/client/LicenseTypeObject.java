/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

/** Answer of a licence-type request; the stand-in client never yields one. */
public final class LicenseTypeObject {
	private final LicenseType licenseType;

	private LicenseTypeObject(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}
}
