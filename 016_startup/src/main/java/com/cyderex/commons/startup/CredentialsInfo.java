/*
 * Value object for a name, password and serial triple; Engine, for example, reads the serial to
 * build the activation file name. Null inputs become empty strings, and equality and the hash code
 * cover all three fields. toString masks the password and caches its text.
 */
package com.cyderex.commons.startup;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

public final class CredentialsInfo {
	/*
	 * ATTRIBUTES
	 */
	public static final CredentialsInfo EMPTY = new CredentialsInfo("", "", "");

	public final String name;

	public final String password;

	public final String serial;

	/*
	 * CONSTRUCTORS
	 */
	public CredentialsInfo(String name, String password, String serial) {
		super();

		// Normalising here makes null and "" compare equal: new CredentialsInfo(null, "x", null)
		// equals new CredentialsInfo("", "x", "").
		this.name = Strings.nullToEmpty(name);
		this.password = Strings.nullToEmpty(password);
		this.serial = Strings.nullToEmpty(serial);
	}

	/*
	 * equals/hashCode/toString
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof CredentialsInfo) {
			final CredentialsInfo other = (CredentialsInfo) obj;

			if (!Objects.equal(this.name, other.name))
				return false;

			if (!Objects.equal(this.password, other.password))
				return false;

			if (!Objects.equal(this.serial, other.serial))
				return false;

			return true;
		}

		return false;
	}

	// --------------------------------------------------------

	@Override
	public int hashCode() {
		return Objects.hashCode(this.name, this.password, this.serial);
	}

	// --------------------------------------------------------

	private String asString;

	private String computeAsString() {
		final StringBuilder builder = new StringBuilder();

		builder.append(CredentialsInfo.class.getSimpleName()).append("{");
		builder.append("name:").append(this.name).append(", ");
		// The password is always shown as four stars whatever its length, so its length does not
		// show either.
		builder.append("password:").append("****").append(", ");
		builder.append("serial:").append(this.serial);
		builder.append("}");

		return builder.toString();
	}

	// --------------------------------------------------------

	@Override
	public final String toString() {
		// Built on the first call and reused, which holds because the fields are final; concurrent
		// first calls may each compute it, with identical results.
		if (this.asString == null) {
			this.asString = this.computeAsString();
		}
		if (this.asString == null) {
			this.asString = super.toString();
		}
		return this.asString;
	}

}
