/*
 * Lookup contract for a file cache: resources by id, optionally limited to existing files, or the
 * single resource for a file.
 */
package com.cyderex.commons.startup.commons.resources;

import java.util.Set;

import org.eclipse.core.resources.IFile;

public interface IMFResourceCache<M, R extends IMFCachedResource<M>> {

  Set<R> getCachedResourcesById(String id, boolean checkingExistingFile);

  R getCachedResourceById(String id, boolean checkingExistingFile);

  R getCachedResourceByFile(IFile file);

}
