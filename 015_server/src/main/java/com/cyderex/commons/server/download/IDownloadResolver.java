/*
 * Maps ids to files for DownloadResource: a null file makes tail answer 404, and a dump adds the
 * extra files after the main one.
 */
package com.cyderex.commons.server.download;

import com.cyderex.commons.server.ServerException;

import java.io.File;
import java.util.Collection;

public interface IDownloadResolver {

	public File getFile(String directoryId, //
			String resourceId, String context //
	) throws ServerException;

	public Collection<File> getAdditionalFilesToDump(String directoryId, //
			String resourceId //
	) throws ServerException;

}
