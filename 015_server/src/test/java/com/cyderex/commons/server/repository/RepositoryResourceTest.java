package com.cyderex.commons.server.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.cyderex.commons.jersey.media.multipart.MultiParts;
import com.cyderex.commons.server.ServerMain;

import java.io.File;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.WriterInterceptor;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.media.multipart.Boundary;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Over HTTP: gzip-encoded multipart requests to /repo of ServerMain. */
public class RepositoryResourceTest {
	private static final String PROP = Repository.class.getName() + ".server.";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final ObjectMapper json = new ObjectMapper();
	private Server server;
	private WebTarget repo;
	private File local, site;

	@Before
	public void start() throws Exception {
		local = tmp.newFolder("local");
		site = tmp.newFolder("site");
		System.setProperty(PROP + "repositoryPath", tmp.newFolder("repo").getPath());
		System.setProperty(PROP + "site.path", site.getPath());
		server = ServerMain.start(0, "/server");
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// the whole request body is gzipped, as GzipDynamicFeature expects for /repo
		repo = ClientBuilder.newClient().register(MultiPartFeature.class).register((WriterInterceptor) ctx -> {
			GZIPOutputStream gzip = new GZIPOutputStream(ctx.getOutputStream());
			ctx.setOutputStream(gzip);
			ctx.proceed();
			gzip.finish();
		}).target("http://127.0.0.1:" + port + "/server/repo");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private Response send(String method, FormDataMultiPart form) {
		// the boundary goes into the header up front: the gzip header is written before the multipart writer would add it
		return repo.request().header(HttpHeaders.CONTENT_ENCODING, "gzip").method(method, Entity.entity(form, Boundary.addBoundary(form.getMediaType())));
	}

	private List<FileDelta> deltas(String directoryId) throws Exception {
		Response r = send("POST", new FormDataMultiPart().field("statuses", json.writeValueAsString(FileStatus.getStatuses(local)))
				.field("directoryId", directoryId));
		String body = r.readEntity(String.class);
		assertEquals(body, 200, r.getStatus());
		return json.readValue(body, new TypeReference<List<FileDelta>>() {
		});
	}

	private Response sync(List<FileDelta> deltas) throws Exception {
		FormDataMultiPart form = new FormDataMultiPart().field("deltas", json.writeValueAsString(deltas)).field("directoryId", "site");
		for (FileDelta d : deltas) {
			if (d.getType() == FileDeltaType.ADD) {
				FileDataBodyPart part = new FileDataBodyPart("files", new File(local, d.getStatus().getPath()));
				MultiParts.updateFileName(d.getStatus().getChecksum(), part);
				form.bodyPart(part);
			}
		}
		return send("PUT", form);
	}

	@Test
	public void pingsComparesAndSyncsADirectory() throws Exception {
		assertEquals(200, repo.request().get().getStatus());
		File b = new File(local, "a/b.txt");
		b.getParentFile().mkdirs();
		Files.write("hello", b, Charsets.UTF_8);
		Files.write("old", new File(site, "gone.txt"), Charsets.UTF_8);

		List<FileDelta> deltas = deltas("site");
		assertEquals(2, deltas.size());
		assertEquals(204, sync(deltas).getStatus());
		assertEquals("hello", Files.toString(new File(site, "a/b.txt"), Charsets.UTF_8));
		assertFalse(new File(site, "gone.txt").exists());
		assertTrue(deltas("site").isEmpty());

		// content the repository already holds is not sent again
		Files.copy(b, new File(local, "c.txt"));
		deltas = deltas("site");
		assertEquals(FileDeltaType.REMOTE_ADD, deltas.get(0).getType());
		assertEquals(204, sync(deltas).getStatus());
		assertEquals("hello", Files.toString(new File(site, "c.txt"), Charsets.UTF_8));
	}

	@Test
	public void refusesContentThatDoesNotMatchItsChecksum() throws Exception {
		File a = new File(local, "a.txt");
		Files.write("hello", a, Charsets.UTF_8);
		List<FileDelta> deltas = deltas("site");
		Files.write("other", a, Charsets.UTF_8);
		assertEquals(400, sync(deltas).getStatus());
		assertFalse(new File(site, "a.txt").exists());
	}

	@Test
	public void refusesAPathOutsideTheDirectory() throws Exception {
		Files.write("x", new File(local, "x.txt"), Charsets.UTF_8);
		FileStatus x = FileStatus.getStatuses(local).get(0);
		FileDelta escape = new FileDelta(new FileStatus("/../outside.txt", x.getChecksum()), FileDeltaType.REMOTE_ADD);
		Response r = sync(ImmutableList.of(new FileDelta(x, FileDeltaType.ADD), escape));
		assertEquals(500, r.getStatus());
		assertTrue(r.readEntity(String.class).contains("Path outside of"));
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}

	@Test
	public void answersAnUnknownDirectoryWithAServerError() throws Exception {
		Response r = send("POST", new FormDataMultiPart().field("statuses", "[]").field("directoryId", "nowhere"));
		String body = r.readEntity(String.class);
		assertEquals(500, r.getStatus());
		assertTrue(body, body.contains("Unspecified system property: " + PROP + "nowhere.path"));
	}
}
