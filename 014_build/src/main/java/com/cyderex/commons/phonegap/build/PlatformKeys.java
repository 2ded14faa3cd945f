/*
 * Holds one platform's "keys" JSON array; PhoneGapBuildClient replaces null with an empty array.
 */
package com.cyderex.commons.phonegap.build;

import org.codehaus.jackson.annotate.JsonProperty;

final class PlatformKeys {

	@JsonProperty private Key[] keys;

	public Key[] getKeys() {
		return keys;
	}
}
