/*
 * Contract for one cached file entry: its ids and file, a lazily built model that can drop its
 * weak part, and one-way disposal.
 */
package com.cyderex.commons.startup.commons.resources;

import java.util.Set;

import org.eclipse.core.resources.IFile;

public interface IMFCachedResource<M> {
  // Ids
  void setIds(AbstractMFResourceCache.CachedResourceIds cachedResourceIds);
  Set<String> getIds();
  IFile getFile();
  
  // Model
  M getModel();
  void clearWeakModel();
  
  // Lifecycle
  boolean isDisposed();
  void dispose();
}
