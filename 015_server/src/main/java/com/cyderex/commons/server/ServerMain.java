/*
 * Builds one Jersey application from the repository and download resources plus the gzip,
 * exception mapping, multipart and JSON features. It wraps the application in a servlet under the
 * context path and serves it from an embedded Jetty. start returns the running server, so tests
 * can read its port and stop it.
 */
package com.cyderex.commons.server;

import com.cyderex.commons.server.download.DefaultDownloadResolver;
import com.cyderex.commons.server.download.DownloadResource;
import com.cyderex.commons.server.repository.RepositoryResource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the repository (/repo) and download (/download) resources in Jersey on Jetty.
 * Arguments: [port [contextPath]], default 8080 and /server; binds 127.0.0.1. The repository folder
 * comes from the system property RepositoryResource reads
 * (com.cyderex.commons.server.repository.Repository.&lt;context&gt;.repositoryPath); the system properties
 * com.cyderex.commons.server.download.resolver and com.cyderex.commons.server.repository.resolver, when
 * set, become the servlet init parameters of the same names.
 */
public final class ServerMain {

	/**
	 * The download package name plus .resolver, used both as the system property name and as the
	 * init parameter name.
	 */
	static final String DOWNLOAD_RESOLVER = DownloadResource.class.getPackage().getName() + ".resolver";

	static final String REPOSITORY_RESOLVER = RepositoryResource.class.getPackage().getName() + ".resolver";

	private ServerMain() {
	}

	public static Server start(final int port, final String contextPath) throws Exception {
		ResourceConfig config = new ResourceConfig(RepositoryResource.class, DownloadResource.class,
				GzipDynamicFeature.class, ServerExceptionMapper.class, MultiPartFeature.class, JacksonFeature.class);
		ServletHolder holder = new ServletHolder(new ServletContainer(config));
		// The download resolver is always set, defaulting to DefaultDownloadResolver; the
		// repository one only when its property exists.
		holder.setInitParameter(DOWNLOAD_RESOLVER,
				System.getProperty(DOWNLOAD_RESOLVER, DefaultDownloadResolver.class.getName()));
		if (System.getProperty(REPOSITORY_RESOLVER) != null) {
			holder.setInitParameter(REPOSITORY_RESOLVER, System.getProperty(REPOSITORY_RESOLVER));
		}
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(contextPath);
		handler.addServlet(holder, "/*");
		Server server = new Server();
		// Port 0 lets Jetty pick a free port, which tests read back through getLocalPort.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static void main(final String[] args) throws Exception {
		// Example: no arguments give port 8080 and /server; a single 9090 gives port 9090 and
		// /server; a non-numeric port throws NumberFormatException.
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "/server");
		System.out.println("Serving " + server.getURI());
		// Blocks until the server stops.
		server.join();
	}
}
