package com.cyderex.commons.phonegap.build;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.URI;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.RedirectionException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * A client for accessing the functionalities of the PhoneGap Build service.
 */
public final class PhoneGapBuildClient {

	/** The account authentication token. */
	private final String token;

	/**
	 * A client for connecting to the user account identified by the given
	 * authentication token.
	 * 
	 * @param token the authentication token for the account owner.
	 */
	public PhoneGapBuildClient(final String token) {
		// Stored as given and added to the query of every request; it is never checked here.
		this.token = token;
	}

	/**
	 * Returns the current {@code User}.
	 * 
	 * @return the current {@code User}.
	 */
	public User getUser() {
		return get(Link.USER, User.class);
	}

	/**
	 * Returns the current signing {@code Key}s.
	 * 
	 * @return the current signing {@code Key}s.
	 */
	public Key[] getKeys() {
		// Collects the keys of all platforms from a single request; see Keys for the failure on a
		// missing platform.
		return get(Link.KEYS, Keys.class).getKeys();
	}

	/**
	 * Returns the current signing {@code Key}s for the given platform.
	 * 
	 * @param platform the key platform.
	 * @return the current signing {@code Key}s for the given platform.
	 */
	public Key[] getKeys(final Platform platform) {
		// A response without a "keys" array yields the shared empty array, so callers never get
		// null here.
		Key[] keys = get(Link.KEYS_PLATFORM, PlatformKeys.class, platform).getKeys();
		if (keys == null) {
			keys = Key.EMPTY_ARRAY;
		}
		return keys;
	}

	/**
	 * Returns the current signing {@code Key} for the given platform and id or
	 * {@code null} if no found.
	 * 
	 * @param platform the key platform.
	 * @param id the key id.
	 * @return the current signing {@code Key} for the given platform and id or
	 *         {@code null} if no found.
	 */
	public Key getKey(final Platform platform, final int id) {
		try {
			// Only a 404 is turned into null; any other error status propagates as the JAX-RS
			// exception thrown by the request.
			return get(Link.KEY_PLATFORM, Key.class, platform, id);
		}
		catch (final NotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the current {@code Application}s.
	 * 
	 * @return the current {@code Application}s.
	 */
	public Application[] getApplications() {
		// Null when the response has no "apps" property.
		return get(Link.APPS, Apps.class).getApplications();
	}

	/**
	 * Returns the current signing {@code Application} for the given id or
	 * {@code null} if no found.
	 * 
	 * @param id the application id.
	 * @return the current signing {@code Application} for the given id or
	 *         {@code null} if no found.
	 */
	public Application getApplication(final int id) {
		try {
			return get(Link.APP, Application.class, id);
		}
		catch (final NotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the current signing {@code Application} icon for the given id or
	 * {@code null} if no found.
	 * 
	 * @param id the application id.
	 * @return the current signing {@code Application} icon for the given id or
	 *         {@code null} if no found.
	 */
	public URI getApplicationIconUri(final int id) {
		try {
			return get(Link.APP_ICON, String.class, id) != null? null: null;
		}
		catch (final RedirectionException e) {
			// The location comes from the redirect response. Any other success response yields
			// null.
			return e.getLocation();
		}
		catch (final NotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the build of the {@code Application} for the given id and
	 * platform.
	 * 
	 * @param id the application id.
	 * @param platform the application platform.
	 * @return the build of the {@code Application} for the given id and
	 *         platform.
	 */
	public URI getApplicationUri(final int id, final Platform platform) {
		try {
			// The platform placeholder is filled with Platform.toString, for example "winphone"
			// for WINDOWS_PHONE.
			return get(Link.APP_PACKAGE, String.class, id, platform) != null? null: null;
		}
		catch (final RedirectionException e) {
			return e.getLocation();
		}
		catch (final NotFoundException e) {
			return null;
		}
	}

	/**
	 * Creates a remote repository {@code Application} using the given arguments.
	 * 
	 * @param title the title of the application.
	 * @param repoUrl the repository of the application source code.
	 * @return the created {@code Application}.
	 */
	public Application createRepoApplication(
		final String title,
		final String repoUrl) {
		// The map becomes the JSON "data" part. "create_method" carries the ApplicationType code,
		// and no file part is sent.
		return post(
			Link.APPS,
			Application.class,
			ImmutableMap.<String, Object> of(
				"title",
				title,
				"create_method",
				ApplicationType.REMOTE_REPOSITORY.toString(),
				"repo",
				repoUrl),
			Optional.<File> absent());
	}

	/**
	 * Creates a {@code File} {@code Application} using the given arguments.
	 * 
	 * @param title the title of the application.
	 * @param file the zipped source files of the application.
	 * @return the created {@code Application}.
	 */
	public Application createFileApplication(
		final String title,
		final File file) {
		// The zipped sources travel as the "file" part next to the JSON "data" part.
		return post(
			Link.APPS,
			Application.class,
			ImmutableMap.<String, Object> of(
				"title",
				title,
				"create_method",
				ApplicationType.FILE.toString()),
			Optional.of(file));
	}

	public void updateFileApplication(final int id, final File file) {
		// Sends an empty JSON "data" part along with the new file; the response body is read as a
		// String and dropped.
		put(Link.APP, String.class, ImmutableMap.<String, Object> of(), Optional.of(file), id);
	}

	public void deleteApplication(final int id) {
		// The response is not read, so a failing status is not reported by this method.
		delete(Link.APP, id);
	}

	/**
	 * Builds the {@code Application} with the given id for the given
	 * platforms, or for all the supported platforms if none is given.
	 * 
	 * @param id the application id.
	 * @param platforms the platforms to build for.
	 */
	public void buildApplication(final int id, final Platform... platforms) {
		// Zero platforms posts to the general build link. One platform uses the per-platform link.
		// Several platforms are sent as a "platforms" array of codes in the data part.
		if (platforms.length == 0) {
			post(Link.BUILD, String.class, ImmutableMap.<String, Object> of(), Optional.<File> absent(), id);
		}
		else if (platforms.length == 1) {
			post(Link.BUILD_PLATFORM, String.class, ImmutableMap.<String, Object> of(), Optional.<File> absent(), id,
				platforms[0]);
		}
		else {
			post(
				Link.BUILD,
				String.class,
				ImmutableMap.<String, Object> of("platforms", Platform.toStringArray(platforms)),
				Optional.<File> absent(),
				id);
		}
	}

	/**
	 * Gets the specified resource by URI.
	 * 
	 * @param operation the operation link.
	 * @param resultClass the class of the result.
	 * @param uriParams the uri template parameters.
	 * @param <T> the class of the result.
	 * @return the object of class {@code T} resulting from the request.
	 */
	private <T> T get(final Link operation, final Class<T> resultClass, final Object... uriParams) {
		// A new client is made for every call and closed in the finally block, so nothing is
		// shared between requests.
		final Client client = createClient();
		try {
			final Map<String, String> map = Maps.newHashMap();
			for (int i = 0; i < uriParams.length; i++) {
				// Keys "0", "1" and so on follow the argument order and match the {0}, {1}
				// placeholders. Values use toString, so a Platform yields its code. A null
				// argument throws NullPointerException.
				map.put(String.valueOf(i), uriParams[i].toString());
			}
			final WebTarget target = client.target(operation.getUri(token, map));
			return target
				.request(MediaType.APPLICATION_JSON)
					.get(resultClass);
		}
		finally {
			closeQuietly(client);
		}
	}

	/**
	 * Posts to the specified resource by URI.
	 * 
	 * @param operation the operation link.
	 * @param resultClass the class of the result.
	 * @param dataParams the data parameters.
	 * @param file the file to send, if present.
	 * @param uriParams the uri template parameters.
	 * @param <T> the class of the result.
	 * @return the object of class {@code T} resulting from the request.
	 */
	private <T> T post(
		final Link operation,
		final Class<T> resultClass,
		final Map<String, Object> dataParams,
		final Optional<File> file,
		final Object... uriParams) {
		final Client client = createClient();
		try {
			// Creates the multi part to send
			final FormDataMultiPart multiPart = new FormDataMultiPart();
			// The data part is written as JSON, so the map values must be serializable by the
			// Jackson provider.
			multiPart
				.bodyPart(
					new FormDataBodyPart(
						"data",
						dataParams,
						MediaType.APPLICATION_JSON_TYPE));

			if (file.isPresent()) {
				multiPart.bodyPart(new FileDataBodyPart("file", file.get()));
			}

			// MultiPartFeature supplies the writer for FormDataMultiPart; without it the multipart
			// entity cannot be serialized.
			client.register(new MultiPartFeature());
			client.register(new JacksonFeature());
			final Map<String, String> map = Maps.newHashMap();
			for (int i = 0; i < uriParams.length; i++) {
				map.put(String.valueOf(i), uriParams[i].toString());
			}
			final WebTarget target = client.target(operation.getUri(token, map));

			return
				target
					.request(MediaType.APPLICATION_JSON)
						.post(
							Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA_TYPE),
							resultClass);
		}
		finally {
			closeQuietly(client);
		}
	}

	private <T> T put(
		final Link operation,
		final Class<T> resultClass,
		final Map<String, Object> dataParams,
		final Optional<File> file,
		final Object... uriParams) {
		final Client client = createClient();
		try {
			// Creates the multi part to send
			final FormDataMultiPart multiPart = new FormDataMultiPart();
			multiPart
				.bodyPart(
					new FormDataBodyPart(
						"data",
						dataParams,
						MediaType.APPLICATION_JSON_TYPE));

			if (file.isPresent()) {
				multiPart.bodyPart(new FileDataBodyPart("file", file.get()));
			}

			client.register(new MultiPartFeature());
			client.register(new JacksonFeature());
			final Map<String, String> map = Maps.newHashMap();
			for (int i = 0; i < uriParams.length; i++) {
				map.put(String.valueOf(i), uriParams[i].toString());
			}
			final WebTarget target = client.target(operation.getUri(token, map));

			// Same body layout as post, sent with PUT.
			return
				target
					.request(MediaType.APPLICATION_JSON)
						.put(
							Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA_TYPE),
							resultClass);
		}
		finally {
			closeQuietly(client);
		}
	}

	/**
	 * Deletes the specified resource by URI.
	 * 
	 * @param operation the operation link.
	 * @param params the path uri template parameter.
	 */
	private void delete(final Link operation, final Object... params) {
		final Client client = createClient();
		try {
			final Map<String, String> map = Maps.newHashMap();
			for (int i = 0; i < params.length; i++) {
				map.put(String.valueOf(i), params[i].toString());
			}
			final WebTarget target = client.target(operation.getUri(token, map));
			target
				.request(MediaType.APPLICATION_JSON)
					.delete();
		}
		finally {
			closeQuietly(client);
		}
	}

	/**
	 * Returns a new client ready to be used.
	 * 
	 * @return a new client ready to be used.
	 */
	private Client createClient() {
		// Every client gets a Jackson provider that ignores unknown properties, so response fields
		// without a matching Java field do not fail parsing.
		final Client client = ClientBuilder.newClient();
		// Redirects are not followed, so the download and icon links reach the caller as RedirectionException.
		client.property(ClientProperties.FOLLOW_REDIRECTS, false);
		final JacksonFeature feature = new JacksonFeature() {

			@Override
			public boolean configure(final FeatureContext context) {
				// The provider class is registered for both reading and writing JSON.
				context.register(CustomJacksonJaxbJsonProvider.class, MessageBodyReader.class, MessageBodyWriter.class);
				return true;
			}
		};

		client.register(feature);
		return client;
	}

	/**
	 * Closes the given client, doing nothing if {@code null} is used as
	 * argument.
	 * 
	 * @param client the client to be closed.
	 */
	private void closeQuietly(final Client client) {
		if (client != null) {
			client.close();
		}
	}

	/**
	 * A customized Jackson Json Provider that prevents to fail on unknown
	 * properties.
	 */
	public static class CustomJacksonJaxbJsonProvider extends JacksonJaxbJsonProvider {

		@Override
		public ObjectMapper locateMapper(final Class<?> type, final MediaType mediaType) {
			// A mapper that was configured explicitly is returned unchanged. Otherwise the default
			// mapper is set to skip unknown properties before it is used.
			final ObjectMapper m = _mapperConfig.getConfiguredMapper();
			if (m == null) {
				final ObjectMapper result = super.locateMapper(type, mediaType);
				result
					.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				return result;
			}
			return m;
		}
	}
}
