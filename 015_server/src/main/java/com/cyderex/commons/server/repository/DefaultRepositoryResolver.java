/*
 * Singleton resolver that finds a repository directory through a system property whose name is
 * built from the context and the directory id.
 */
package com.cyderex.commons.server.repository;

import com.google.common.base.Strings;
import com.cyderex.commons.server.ServerException;

import java.io.File;

public enum DefaultRepositoryResolver implements IRepositoryResolver {
	INSTANCE;

	@Override
	public File getDirectory(final String directoryId, final String context) throws ServerException {
		// A null id is treated as empty and one leading slash is dropped, so /docs and docs both
		// look up the name built from docs.path.
		String path = Strings.nullToEmpty(directoryId);
		if (path.length() > 0 && path.charAt(0) == '/') {
			path = path.substring(1);
		}
		String pathPropName = RepositoryResource.getSystemPropertyName(context, path + ".path");
		String realPath = System.getProperty(pathPropName);
		// A missing or empty property is a SERVER error, which maps to 500.
		if (realPath == null || "".equals(realPath)) {
			throw new ServerException("Unspecified system property: " + pathPropName, ServerException.Type.SERVER);
		}
		return new File(realPath);
	}
}
