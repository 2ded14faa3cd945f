package com.cyderex.commons.phonegap.build;

import com.google.common.base.MoreObjects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents an application registered in the PhoneGap Build online service.
 */
public final class Application {

	/** The PhoneGap Build application ID. */
	@JsonProperty private int id;

	/** The name of the application. */
	@JsonProperty private String title;

	/** The package of the application. */
	@JsonProperty("package") private String pack;

	/** The version of the application. */
	@JsonProperty private String version;

	/**
	 * Repository URL of the application, read from the "repo" property; it is the same property
	 * sent when an application is created from a remote repository.
	 */
	@JsonProperty private String repo;

	/** The description of the application. */
	@JsonProperty private String description;

	/** true if the application is built in debug mode, false otherwise. */
	@JsonProperty private boolean debug;

	/** true if the application is private, false otherwise. */
	@JsonProperty("private") private boolean priv;

	/** The build count of the application. */
	@JsonProperty("build_count") private boolean buildCount;

	/** The PhoneGap version the application is based on. */
	@JsonProperty("phonegap_version") private String phoneGapVersion;

	/** true if the application hydrate, false otherwise. */
	@JsonProperty private boolean hydrates;

	/**
	 * Returns the id of the application.
	 * 
	 * @return the application id
	 */
	public int getId() {
		// Stays 0 when the response carries no id, since the field is a primitive int.
		return id;
	}

	/**
	 * Returns the String representation of {@code this}
	 * 
	 * @return the String representation of {@code this}.
	 */
	@Override
	public String toString() {
		// Only the id and the title are printed; these are also what User.toString shows for each
		// application.
		return MoreObjects
			.toStringHelper(Application.class).add("id", id)
				.add("title", title).toString();
	}
}
