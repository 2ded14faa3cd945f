package com.cyderex.commons.phonegap.build;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents the user account of the PhoneGap Build service.
 */
public final class User {

	/** The user id. */
	@JsonProperty private int id;

	/** The username. */
	@JsonProperty private String username;

	/** The email of the user. */
	@JsonProperty private String email;

	/** The collection of applications associated with the user. */
	@JsonProperty _Apps apps;

	/** The collection of keys associated with the user. */
	@JsonProperty _Keys keys;

	/**
	 * Returns the list of PhoneGap applications.
	 * 
	 * @return the list of PhoneGap applications.
	 */
	public Application[] getApplications() {
		// Throws NullPointerException when the response had no "apps" object, and returns null
		// when it had no "all" array.
		return apps.applications;
	}

	/**
	 * Returns the list of Android signing keys.
	 * 
	 * @return the list of Android signing keys.
	 */
	public Key[] getAndroidKeys() {
		// Throws NullPointerException when "keys" or its "android" object is absent; the same
		// holds for the other platform getters.
		return keys.android.getKeys();
	}

	/**
	 * Returns the list of iOS signing keys.
	 * 
	 * @return the list of iOS signing keys.
	 */
	public Key[] getIosKeys() {
		return keys.ios.getKeys();
	}

	/**
	 * Returns the list of BlackBerry signing keys.
	 * 
	 * @return the list of BlackBerry signing keys.
	 */
	public Key[] getBlackBerryKeys() {
		return keys.blackBerry.getKeys();
	}

	/**
	 * Returns the String representation of {@code this}
	 * 
	 * @return the String representation of {@code this}.
	 */
	@Override
	public String toString() {
		// Calls every getter, so a user without applications or keys makes this method throw
		// instead of printing.
		return
			MoreObjects
				.toStringHelper(User.class).add("id", id)
					.add("username", username).add("email", email)
						.add("applications", Arrays.asList(getApplications()))
							.add("Android keys", Arrays.asList(getAndroidKeys()))
								.add("iOS keys", Arrays.asList(getIosKeys()))
									.add("BlackBerry keys", Arrays.asList(getBlackBerryKeys()))
										.toString();
	}

	/**
	 * Maps {"apps": {"all": [...]}} in the user response.
	 */
	private static final class _Apps {

		@JsonProperty("all") private Application[] applications;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).addValue(applications).toString();
		}

	}

	private static final class _Keys {

		@JsonProperty private _Ios ios;

		/**
		 * The JSON name is lowercase "blackberry" while the field is blackBerry, so the explicit
		 * name is required.
		 */
		@JsonProperty("blackberry") private _BlackBerry blackBerry;

		@JsonProperty private _Android android;

		@Override
		public String toString() {
			return
				MoreObjects
					.toStringHelper(this)
						.addValue(ios).addValue(blackBerry)
							.addValue(android).toString();
		}

		private static abstract class _Platform {

			@JsonProperty("all") private Key[] keys;

			Key[] getKeys() {
				return keys;
			}

			@Override
			public String toString() {
				return
					MoreObjects
						.toStringHelper(this).addValue(keys).toString();
			}
		}

		private static final class _Ios extends _Platform {

		}

		private static final class _BlackBerry extends _Platform {

		}

		private static final class _Android extends _Platform {

		}
	}
}
