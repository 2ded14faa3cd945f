package com.cyderex.commons.phonegap.build;

import com.google.common.base.MoreObjects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a signing key for a certain platform, uploaded on the PhoneGap
 * Build online service.
 */
public final class Key {

	/** The empty array instance. */
	static final Key[] EMPTY_ARRAY = new Key[0];

	/** The key id. */
	@JsonProperty private int id;

	/** The key title. */
	@JsonProperty private String title;

	/** true if this key is the default one, false otherwise. */
	@JsonProperty("default") private boolean def;

	/** The certificate name. Valid only on Ios key. */
	@JsonProperty("cert_name") private String certName;

	/** The provision name. Valid only on Ios key. */
	@JsonProperty private String provision;

	/** The role for the certificate. Valid only on Android key. */
	@JsonProperty private String role;

	/** true if the key is locked, false otherwise. */
	@JsonProperty private boolean locked;

	/**
	 * Returns the String representation of {@code this}
	 * 
	 * @return the String representation of {@code this}.
	 */
	@Override
	public String toString() {
		// Only the id and the title are printed. The certificate, provision, role and lock state
		// are left out of the string, so the string stays short inside user and key listings.
		return MoreObjects.toStringHelper(Key.class).add("id", id)
			.add("title", title).toString();
	}
}
