/*
 * Runs the build client against a stub server started inside the test. Each test gets a fresh
 * server with one user and a base-URL system property pointing at it. The tests cover the user,
 * signing keys, and creating, updating, building, downloading and deleting applications, plus how
 * refused requests surface as JAX-RS exceptions.
 */
package com.cyderex.commons.phonegap.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.stubs.phonegap.PhoneGapBuildServer;

public class PhoneGapBuildClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PhoneGapBuildServer server;
	private PhoneGapBuildClient client;

	/**
	 * The property is set before the client is created; the client carries the user's token.
	 */
	@Before
	public void start() throws Exception {
		server = new PhoneGapBuildServer();
		server.addUser("t0k", "ann", "ann@example.org");
		System.setProperty("phonegap.build.url", server.getBaseUrl());
		client = new PhoneGapBuildClient("t0k");
	}

	/**
	 * Clearing the property keeps it from reaching later tests.
	 */
	@After
	public void stop() {
		System.clearProperty("phonegap.build.url");
		server.close();
	}

	/**
	 * index.html holds the content and icon.png the zip's own file name, so a downloaded icon
	 * shows which upload it came from.
	 */
	private File zip(String name, String content) throws Exception {
		File file = folder.newFile(name);
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			out.putNextEntry(new ZipEntry("index.html"));
			out.write(content.getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("icon.png"));
			out.write(name.getBytes("UTF-8"));
		}
		return file;
	}

	private static byte[] download(URI uri) throws Exception {
		try (InputStream in = uri.toURL().openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void userKeysAppsBuildAndDownload() throws Exception {
		// The id of the new key is used to look it up below.
		int key = server.addKey("t0k", "android", "release");
		assertTrue(client.getUser().toString().contains("username=ann"));
		assertEquals(1, client.getKeys().length);
		// Keys are filtered by platform: one for Android, none for iOS.
		assertEquals(1, client.getKeys(Platform.ANDROID).length);
		assertEquals(0, client.getKeys(Platform.IOS).length);
		assertTrue(client.getKey(Platform.ANDROID, key).toString().contains("title=release"));
		// An unknown key id gives null, not an exception.
		assertNull(client.getKey(Platform.ANDROID, key + 100));

		File sources = zip("app.zip", "v1");
		Application app = client.createFileApplication("Shop", sources);
		assertEquals("[" + app + "]", Arrays.toString(client.getApplications()));
		assertEquals(app.toString(), client.getApplication(app.getId()).toString());
		assertNull("nothing built yet", client.getApplicationUri(app.getId(), Platform.ANDROID));

		client.buildApplication(app.getId());
		// The stub serves the uploaded archive itself as the package, so the download equals the
		// source bytes.
		URI winphone = client.getApplicationUri(app.getId(), Platform.WINDOWS_PHONE);
		assertNotNull(winphone);
		assertArrayEquals(Files.readAllBytes(sources.toPath()), download(winphone));
		// The icon is the icon.png entry, here the bytes of app.zip.
		assertArrayEquals("app.zip".getBytes("UTF-8"), download(client.getApplicationIconUri(app.getId())));

		File changed = zip("app2.zip", "v2");
		client.updateFileApplication(app.getId(), changed);
		// Only the named platforms are built, from the updated sources.
		client.buildApplication(app.getId(), Platform.ANDROID);
		assertArrayEquals(Files.readAllBytes(changed.toPath()), download(client.getApplicationUri(app.getId(), Platform.ANDROID)));
		client.buildApplication(app.getId(), Platform.IOS, Platform.WEB_OS);
		assertArrayEquals(Files.readAllBytes(changed.toPath()), download(client.getApplicationUri(app.getId(), Platform.WEB_OS)));
		// The Windows Phone package still holds the first sources, because the later builds did
		// not name that platform.
		assertArrayEquals("not rebuilt", Files.readAllBytes(sources.toPath()), download(winphone));

		client.deleteApplication(app.getId());
		assertNull(client.getApplication(app.getId()));
		assertEquals(0, client.getApplications().length);
	}

	@Test
	public void repositoryApplicationIsBuiltFromTheRepository() throws Exception {
		File repo = zip("repo.zip", "from repo");
		// The repository is given as a file URI, and the build reads the archive from there.
		Application app = client.createRepoApplication("Repo", repo.toURI().toString());
		client.buildApplication(app.getId(), Platform.ANDROID);
		assertArrayEquals(Files.readAllBytes(repo.toPath()), download(client.getApplicationUri(app.getId(), Platform.ANDROID)));
	}

	@Test
	public void failingResponsesBecomeExceptions() throws Exception {
		try {
			// An unknown token surfaces as NotAuthorizedException.
			new PhoneGapBuildClient("wrong").getUser();
			fail();
		}
		catch (NotAuthorizedException e) {
			// refused token
		}
		try {
			// An id the server never issued gives NotFoundException.
			client.buildApplication(4711);
			fail();
		}
		catch (NotFoundException e) {
			// no such application
		}
		// the delete response is not read
		client.deleteApplication(4711);
	}
}
