/*
 * Serves files located by a pluggable resolver over HTTP: either the last lines of a text file, or
 * a zip of a file plus related files, streamed while it is built. The resolver class comes from a
 * servlet init parameter and is created in init, which also captures the servlet context path that
 * both endpoints pass to it. Failures inside either endpoint are caught and returned as a 500
 * carrying the stack trace, so they never reach ServerExceptionMapper.
 */
package com.cyderex.commons.server.download;

import com.google.common.base.Joiner;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Throwables;
import com.google.common.collect.EvictingQueue;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;
import com.cyderex.commons.server.AbstractServerResource;
import com.cyderex.commons.server.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.servlet.WebConfig;

@Path("download")
public final class DownloadResource extends AbstractServerResource {

	/**
	 * Keeps only the most recent count lines while the file is read, so memory is bounded by count
	 * rather than by file size.
	 */
	private static final class TailLineProcessor implements LineProcessor<String> {

		private final EvictingQueue<String> queue;

		public TailLineProcessor(int count) {
			queue = EvictingQueue.create(count);
		}

		@Override
		public boolean processLine(final String line) throws IOException {
			// EvictingQueue.add drops the oldest line when full and still returns true, so reading
			// never stops early; with count 0 every line is discarded.
			return queue.add(line);
		}

		@Override
		public String getResult() {
			return Joiner.on(StandardSystemProperty.LINE_SEPARATOR.value()).join(queue.iterator());
		}
	}

	private static final String PROP_RESOLVER = DownloadResource.class.getPackage().getName() + ".resolver";

	@Context
	WebConfig webConfig;

	private IDownloadResolver resolver;

	private String context;

	@PostConstruct
	public void init() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String resolverClassName = null;
		if (webConfig != null) {
			// Without a WebConfig, the resolver class name stays null and init fails below.
			context = webConfig.getServletContext().getContextPath();
			resolverClassName = webConfig.getInitParameter(PROP_RESOLVER);
		}
		if (resolverClassName == null) {
			throw new RuntimeException(
					"Could not find initialization parameter: " + PROP_RESOLVER);
		}
		// The configured class must be an IDownloadResolver with an accessible no-argument
		// constructor; otherwise reflection or the cast throws and init fails.
		resolver = (IDownloadResolver) Class.forName(resolverClassName).newInstance();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response ping() {
		return Response.ok().build();
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("directories/{directoryId}/resources/{resourceId}/tail/{count}")
	public Response tail( //
			@PathParam("directoryId") final String directoryId, //
			@PathParam("resourceId") final String resourceId, //
			@PathParam("count") final int count //
	) {
		try {
			// Counts from 0 to 1000 inclusive are accepted; 0 gives an empty body.
			if (count < 0 || count > 1000) {
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
			File file = resolver.getFile(directoryId, resourceId, context);
			if (file == null) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			// A resolved but absent file, or a directory, gives 204; 404 is returned only when the
			// resolver gives null.
			if (!file.exists() || file.isDirectory()) {
				return Response.status(Response.Status.NO_CONTENT).build();
			}
			LineProcessor<String> lineProcessor = new TailLineProcessor(count);
			// Lines are decoded with the JVM default charset.
			Files.readLines(file, Charset.defaultCharset(), lineProcessor);
			return Response.ok(lineProcessor.getResult(), MediaType.TEXT_PLAIN).build();
		} catch (final Throwable e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR) //
					.entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	@GET
	@Produces("application/zip")
	@Path("directories/{directoryId}/resources/{resourceId}/dump")
	public Response dump( //
			@PathParam("directoryId") final String directoryId, //
			@PathParam("resourceId") final String resourceId //
	) {
		try {
			PipedOutputStream sink = new PipedOutputStream();
			// The response streams from this pipe while a separate thread writes the zip into its
			// other end; writing in the request thread would block once the pipe buffer filled,
			// since nothing reads until the response is returned.
			PipedInputStream source = new PipedInputStream(sink);
			ZipOutputStream zip = new ZipOutputStream(sink);
			File file = resolver.getFile(directoryId, resourceId, context);
			Collection<File> additionalFiles = resolver.getAdditionalFilesToDump(directoryId, resourceId);
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						write(file, zip);
						for (File additionalFile : additionalFiles) {
							write(additionalFile, zip);
						}
					} catch (Throwable e) {
						// Errors are only printed; the 200 response is already returned, so the
						// client gets a zip holding whatever was written before the failure.
						e.printStackTrace();
					} finally {
						try {
							zip.flush();
						} catch (IOException e) {
						}
						try {
							// Closing the zip also closes the pipe's output end, which is how the
							// reading side sees end of stream.
							zip.close();
						} catch (IOException e) {
						}
					}
				}
			};
			Thread downloaderThread = new Thread(runnable, "Downloader");
			downloaderThread.start();
			// Example: resourceId r1 at time 1234 ms names the attachment r1.1234.zip.
			return Response.ok(source).header("Content-Disposition",
					String.format("attachment; filename = %s.%d.zip", resourceId, System.currentTimeMillis()))
					.build();
		} catch (final Throwable e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR) //
					.entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	private void write(File file, ZipOutputStream zip) throws ServerException, IOException {
		// Null, missing and non-regular files are skipped. Entries use only the base name, so a
		// second file with the same name makes putNextEntry throw, ending the dump there.
		if (file != null && file.isFile() && file.exists()) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			Files.asByteSource(file).copyTo(zip);
			zip.closeEntry();
		}
	}
}
