/*
 * Maps a download request to a file: the directory comes from the repository's identity resolver,
 * and the resource id must name a direct child of it.
 */
package com.cyderex.commons.server.download;

import com.cyderex.commons.server.ServerException;
import com.cyderex.commons.server.repository.Repositories;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Resolves a directory id like the repository's identity resolver (system property
 * "com.cyderex.commons.server.repository.Repository.<context>.<directoryId>.path"); the resource
 * id is a file name in that directory. ServerMain names it in the servlet init parameter unless
 * another resolver class is given.
 */
public final class DefaultDownloadResolver implements IDownloadResolver {

	@Override
	public File getFile(final String directoryId, final String resourceId, final String context) throws ServerException {
		File dir = Repositories.newIdentityResolver().getDirectory(directoryId, context);
		File file = new File(dir, resourceId);
		// app.log has dir as its parent and passes; ../x has the parent dir/.. and a/b.txt has
		// dir/a, so both are refused as CLIENT errors, which the mapper answers with 400.
		if (!dir.equals(file.getParentFile())) {
			throw new ServerException("Invalid resource: " + resourceId, ServerException.Type.CLIENT);
		}
		return file;
	}

	@Override
	public Collection<File> getAdditionalFilesToDump(final String directoryId, final String resourceId) {
		// Adds nothing to a dump beyond the requested file.
		return Collections.emptyList();
	}
}
