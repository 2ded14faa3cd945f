/*
 * Starts the real server on a free port with a logs directory mapped through system properties. It
 * then checks tail and dump over HTTP, the answers to bad requests, and how ServerExceptionMapper
 * turns exception types into status codes.
 */
package com.cyderex.commons.server.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.cyderex.commons.server.ServerException;
import com.cyderex.commons.server.ServerExceptionMapper;
import com.cyderex.commons.server.ServerMain;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Over HTTP: tail and dump of files in a directory, through ServerMain's default resolver. */
public class DownloadResourceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private WebTarget directories;

	@Before
	public void start() throws Exception {
		File dir = tmp.newFolder("logs");
		Files.write("one\ntwo\nthree\n", new File(dir, "app.log"), Charsets.UTF_8);
		// The repository resource of ServerMain reads this path for context server, so it is set
		// even though only downloads are tested.
		System.setProperty("com.cyderex.commons.server.repository.Repository.server.repositoryPath", tmp.newFolder("repo").getPath());
		// Maps directory id logs of context server, taken from /server, to the folder that holds
		// app.log.
		System.setProperty("com.cyderex.commons.server.repository.Repository.server.logs.path", dir.getPath());
		server = ServerMain.start(0, "/server");
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		directories = ClientBuilder.newClient().target("http://127.0.0.1:" + port + "/server/download/directories");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Test
	public void tailsAndDumpsAFile() throws Exception {
		// tail/2 gives the last two lines joined by a newline, without the trailing one.
		assertEquals("two\nthree", directories.path("logs/resources/app.log/tail/2").request().get(String.class));
		// The dump is a zip whose first entry is app.log with the whole content.
		try (ZipInputStream zip = new ZipInputStream(directories.path("logs/resources/app.log/dump").request().get(InputStream.class))) {
			assertEquals("app.log", zip.getNextEntry().getName());
			assertEquals("one\ntwo\nthree\n", new String(ByteStreams.toByteArray(zip), Charsets.UTF_8));
		}
	}

	@Test
	public void answersBadCountsMissingFilesAndUnknownDirectories() {
		// A count of 1001 is refused with 400, a missing file gives 204 with no body, and an
		// unknown directory id yields an error naming the missing property.
		assertEquals(400, directories.path("logs/resources/app.log/tail/1001").request().get().getStatus());
		assertEquals(204, directories.path("logs/resources/missing.log/tail/5").request().get().getStatus());
		String error = directories.path("nowhere/resources/app.log/tail/5").request().get().readEntity(String.class);
		assertTrue(error, error.contains("Unspecified system property"));
	}

	@Test
	public void mapsServerExceptionsByType() {
		ServerExceptionMapper mapper = new ServerExceptionMapper();
		// CLIENT maps to 400, SERVER to 500.
		assertEquals(400, mapper.toResponse(new ServerException("bad id", ServerException.Type.CLIENT)).getStatus());
		assertEquals(500, mapper.toResponse(new ServerException("no disk", ServerException.Type.SERVER)).getStatus());
	}
}
