package com.cyderex.commons.server.repository;

import com.cyderex.commons.server.ServerException;

import java.io.File;

public interface IRepositoryResolver {
	/**
	 * Resolves a directory id within a servlet context to a local directory.
	 */
	public File getDirectory(String directoryId, String context) throws ServerException;
}
