/*
 * Serves a file repository over HTTP under "repo": a GET ping, a POST that compares client file
 * statuses with a server directory and returns deltas, and a PUT that stores uploaded content and
 * applies deltas. init runs after injection and must succeed before either handler works, since
 * both use the repository and resolver it sets and the servlet context path it records. That
 * context path selects the system property holding the repository root and is passed to the
 * resolver to map a directory id to a directory. Handler failures come back as a 500 response
 * whose body is the stack trace.
 */
package com.cyderex.commons.server.repository;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.cyderex.commons.jersey.Compress;
import com.cyderex.commons.jersey.media.multipart.MultiParts;
import com.cyderex.commons.server.AbstractServerResource;

import java.io.File;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.servlet.WebConfig;

@Path("repo")
public final class RepositoryResource extends AbstractServerResource {
	private static final String	REPOSITORY_PATH_SUFFIX	= "repositoryPath";
	/**
	 * Init parameter name, the package name plus ".resolver", naming an IRepositoryResolver class
	 * to load.
	 */
	private static final String PROP_RESOLVER			= Repository.class.getPackage().getName() + ".resolver";
	private Repository			repo;
	private IRepositoryResolver	resolver;
	private String				context;
	
	@Context
	WebConfig					webConfig;

	/**
	 * Without the init parameter an identity resolver is used; a named class is loaded
	 * reflectively and needs a public no-argument constructor. A missing repository path property
	 * aborts initialisation with an exception.
	 */
	@PostConstruct
	public void init() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		String resolverClassName = null;
		String repositoryPathPropName = null;

		if (webConfig != null) {
			context = webConfig.getServletContext().getContextPath();
			resolverClassName = webConfig.getInitParameter(PROP_RESOLVER);
		}

		repositoryPathPropName = getSystemPropertyName(context, REPOSITORY_PATH_SUFFIX);
		String repoPath = System.getProperty(repositoryPathPropName);
		if (repoPath != null) {
			repo = new Repository(new File(repoPath));
		} else {
			throw new RuntimeException("Could not find system property: " + repositoryPathPropName);
		}
		
		if (resolverClassName != null) {
			resolver = (IRepositoryResolver) Class.forName(resolverClassName).newInstance();
		} else {
			resolver = Repositories.newIdentityResolver();
		}
	}

	/**
	 * Joins the Repository class name, the context path without its leading slash and with slashes
	 * turned to dots, and the suffix. For example "/app/v1" with "repositoryPath" gives
	 * "com.cyderex.commons.server.repository.Repository.app.v1.repositoryPath".
	 */
	static String getSystemPropertyName(String contextPath, String suffix) {
		List<String> tokens = Lists.newArrayList();
		tokens.add(Repository.class.getName());
		if (contextPath.startsWith("/")) {
			contextPath = contextPath.substring(1);
		}
		tokens.add(contextPath.replace('/', '.'));
		tokens.add(suffix);
		return Joiner.on('.').join(tokens);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response ping() {
		return Response.ok().build();
	}

	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	@Compress
	public Response getFileDeltas(@FormDataParam("statuses") FormDataBodyPart statusesPart,
			@FormDataParam("directoryId") FormDataBodyPart directoryIdPart) {
		try {
			// The client sends its statuses, while the server's are computed fresh from the
			// resolved directory on each call.
			List<FileStatus> clientStatuses = toList(statusesPart, FileStatus.class);
			File dir = resolver.getDirectory(directoryIdPart.getValueAs(String.class), context);
			List<FileDelta> deltas = repo.getFileDeltas(clientStatuses, FileStatus.getStatuses(dir));
			return Response.ok(deltas).build();
		} catch (Throwable e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(Throwables.getStackTraceAsString(e)).build();
		}
	}

	@PUT
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	@Compress
	public Response sync(@FormDataParam("deltas") FormDataBodyPart deltasPart,
			@FormDataParam("directoryId") FormDataBodyPart directoryIdPart,
			@FormDataParam("files") List<FormDataBodyPart> files) {
		try {
			List<FileDelta> deltas = toList(deltasPart, FileDelta.class);
			String directoryId = directoryIdPart.getValueAs(String.class);
			File dir = resolver.getDirectory(directoryId, context);
			// A request with no "files" parts is accepted and only applies the deltas. Each part's
			// file name carries the checksum of its content.
			for (FormDataBodyPart file : MoreObjects.firstNonNull(files, ImmutableList.<FormDataBodyPart>of())) {
				String checksum = file.getFormDataContentDisposition().getFileName();
				ByteSource content = MultiParts.asByteSource((BodyPartEntity) file.getEntity());
				// The store is addressed by content, so content that does not hash to its name is refused.
				if (!FileStatus.getChecksum(content).equals(checksum)) {
					// Checking happens part by part, so parts before a mismatch have already gone
					// to repo.put, and the deltas are not applied.
					return Response.status(Status.BAD_REQUEST).entity("Content does not match checksum " + checksum).build();
				}
				repo.put(checksum, content);
			}
			// Runs only after every uploaded part has been checked and put.
			repo.sync(deltas, dir);
			return Response.noContent().build();
		} catch (Throwable e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(Throwables.getStackTraceAsString(e)).build();
		}
	}
}
