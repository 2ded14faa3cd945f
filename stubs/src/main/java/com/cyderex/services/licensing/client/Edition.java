/*
 * STAND-IN for the client library of the maker's licence server, which cannot be had. Only the
 * members that 016_startup calls. It never reaches any server: every activation, ping, serial and
 * licence-type request is refused, and no activation object can be built or read.
 */
package com.cyderex.services.licensing.client;

public enum Edition {
	ENTERPRISE_PLATFORM,
	WEB_PLATFORM_PROFESSIONAL_EDITION,
	WEB_PLAFTORM_COMMUNITY_EDITION,
	MOBILE_PLATFORM_PROFESSIONAL_EDITION,
	MOBILE_PLATFORM_COMMUNITY_EDITION,
	BPM_PLATFORM_PROFESSIONAL_EDITION,
	BPM_PLATFORM_COMMUNITY_EDITION
}
