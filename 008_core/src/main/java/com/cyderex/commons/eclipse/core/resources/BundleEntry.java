/*
 * Immutable value that pairs a bundle with a path inside it. append derives a new entry in the
 * same bundle with a longer path. Equality and hashing use the bundle id and the path, not the
 * Bundle object itself, so two Bundle instances with the same id give equal entries.
 */
package com.cyderex.commons.eclipse.core.resources;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;

public final class BundleEntry {
  private final Bundle bundle;
  private final IPath path;

  public BundleEntry(Bundle bundle, IPath path) {
    Preconditions.checkNotNull(bundle);
    Preconditions.checkNotNull(path);
    this.bundle = bundle;
    this.path = path;
  }
  
  public BundleEntry append(IPath segments){
    return new BundleEntry(this.bundle, path.append(segments));
  }
  
  public Bundle getBundle() {
    return bundle;
  }
  
  public IPath getPath() {
    return path;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof BundleEntry)) {
      return false;
    }
    final BundleEntry other = (BundleEntry) obj;
    // Compares bundle ids rather than Bundle references, which keeps equals consistent with
    // hashCode below.
    if (bundle.getBundleId() == other.bundle.getBundleId()
        && this.path.equals(other.path)) {
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(bundle.getBundleId(), path);
  }
}
