package com.cyderex.commons.phonegap.build;

import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

/**
 * A possible link for a certain action on the PhoneGap Build service;
 * {@code PhoneGapBuildClient} requests all the resources and services it needs
 * starting by the {@code Link} to them.
 */
enum Link {
	/** Link to the authenticated user. */
	USER("https://build.phonegap.com/api/v1/me"),
	/** Link to the authenticated user's apps. */
	APPS("https://build.phonegap.com/api/v1/apps"),
	/** Link to the apps with {@code id}. */
	APP("https://build.phonegap.com/api/v1/apps/{0}"),
	/** Link to the apps with {@code id}. */
	BUILD("https://build.phonegap.com/api/v1/apps/{0}/build"),
	/** Link to the apps with {@code id}. */
	BUILD_PLATFORM("https://build.phonegap.com/api/v1/apps/{0}/build/{1}"),
	/**
	 * {0} is the application id.
	 */
	APP_ICON("https://build.phonegap.com/api/v1/apps/{0}/icon"),
	/**
	 * {0} is the application id and {1} the platform code, as filled by getApplicationUri.
	 */
	APP_PACKAGE("https://build.phonegap.com/api/v1/apps/{0}/{1}"),
	/** Link to the authenticated user's private signing keys. */
	KEYS("https://build.phonegap.com/api/v1/keys"),
	/** Link to the authenticated user's private signing keys. */
	KEYS_PLATFORM("https://build.phonegap.com/api/v1/keys/{0}"),
	/** Link to the authenticated user's private signing keys. */
	KEY_PLATFORM("https://build.phonegap.com/api/v1/keys/{0}/{1}");

	/**
	 * Placeholders are filled by name, so the template map uses the keys "0", "1" and so on.
	 */
	private final String uriTemplate;

	/**
	 * Creates the enum with the given URI address.
	 * 
	 * @param address the URI address.
	 */
	Link(final String address) {
		this.uriTemplate = address;
	}

	/**
	 * Returns a {@code URI} from the given arguments.
	 * <p>
	 * For example, given the token {@code 1341313492} and the template URI
	 * {@code https://www.example.com/user/{0}/data/{1}} and the template
	 * parameters {@code Map["0", "biscuit", "1", "securityID"]} the produced URI
	 * is {@code https://www.example.com/user/biscuit/data/securityID?auth_token=1341313492}
	 * .
	 * 
	 * @param authToken the authentication token to use as a query parameter.
	 * @param templateParams the template parameters to apply.
	 * @return a {@code URI} from the given arguments.
	 */
	URI getUri(final String authToken, final Map<String, String> templateParams) {
		// Every URI carries the token as the auth_token query parameter. Values are
		// percent-encoded, and building fails with IllegalArgumentException when the map lacks a
		// value for a placeholder.
		// The system property phonegap.build.url, when set, takes the place of the service address.
		return
			UriBuilder
				.fromPath(uriTemplate.replace("https://build.phonegap.com", System.getProperty("phonegap.build.url", "https://build.phonegap.com")))
					.queryParam("auth_token", authToken)
						.buildFromMap(templateParams);
	}

	/**
	 * Returns a {@code URI} from the given arguments.
	 * <p>
	 * For example, given the token {@code 1341313492} and the template URI
	 * {@code https://www.example.com/user/data} the produced URI is
	 * {@code https://www.example.com/user/data?auth_token=1341313492}
	 * 
	 * @param authToken the authentication token to use as a query parameter.
	 * @return a {@code URI} from the given arguments.
	 */
	URI getUri(final String authToken) {
		// Only for templates without placeholders, such as USER, APPS and KEYS; any other template
		// fails to build.
		return getUri(authToken, ImmutableMap.<String, String> of());
	}
}
