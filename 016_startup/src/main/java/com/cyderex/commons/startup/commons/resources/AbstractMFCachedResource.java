/*
 * Base for a cached entry over one workspace file that is identified only by its full path and
 * lazily builds a model of type M. Subclasses supply retrieveModel, which returns a _Model holding
 * the model, a weak flag and an obsolescence test. getModel disposes and replaces that wrapper
 * once it reports itself obsolete. The owning cache calls setIds to attach or clear the ids read
 * from the file, clearWeakModel to drop weak models, and dispose when unregistering. Equality and
 * hash code depend only on the concrete class and the path.
 */
package com.cyderex.commons.startup.commons.resources;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;

public abstract class AbstractMFCachedResource<M> implements IMFCachedResource<M> {
  /**
   * Holds one retrieved model with its weak flag; after _dispose has run, the accessors fail an
   * assertion.
   */
  public static abstract class _Model<M> {
    private final M model;
    private final boolean isWeak;
    private boolean disposed = false;

    public _Model(M model, boolean isWeak) {
      this.model = model;
      this.isWeak = isWeak;
    }

    public boolean isWeak() {
      checkDisposed();
      return isWeak;
    }

    public M getModel() {
      checkDisposed();
      return model;
    }

    public abstract boolean isObsolete();

    /**
     * Runs the subclass dispose hook and marks the wrapper disposed even if the hook throws, so
     * later getModel and isWeak calls are rejected.
     */
    private void _dispose() {
      try {
        dispose();
      } finally {
        disposed = true;
      }
    }

    private void checkDisposed() {
      Assert.isTrue(!disposed, getClass() + " is disposed");
    }

    public void dispose() {
    }

    @Override
    public String toString() {
      return new StringBuilder(getClass().getName())
        .append(isWeak ? " isWeak " : "")
        .append(model == null ? " missing_model " : "")
        .toString();
    }
  }

  private Set<String> ids;
  private String mainId;
  private final String filePath;
  /**
   * Computed once from the final path, so the hash stays stable while the instance is a key in the
   * cache's maps.
   */
  private final int hashCode;
  private _Model<M> wrappingModel;
  private boolean isDisposed;

  public AbstractMFCachedResource(IFile file) {
    // NB: only the file path is stored, not the IFile object
    this.filePath = AbstractMFResourceCache.getFilePath(file);
    
    Assert.isNotNull(file);
    Assert.isTrue(!StringUtils.isBlank(filePath));

    hashCode = filePath.hashCode();

    // Starts with an empty id set and a null main id until the cache calls setIds.
    setIds(null);
  }

  @Override
  public final void setIds(AbstractMFResourceCache.CachedResourceIds cachedResourceIds) {
    // A null argument and a null id set both yield an empty set rather than null; a non-null set
    // is wrapped as a read-only view, so later changes to the caller's set still show through.
    Set<String> ids = cachedResourceIds != null ? cachedResourceIds.ids : null; 
    
    if (ids == null) {
      this.ids = Collections.emptySet();
    } else {
      this.ids = Collections.unmodifiableSet(ids);
    }

    mainId = cachedResourceIds != null ? cachedResourceIds.mainId : null;
  }

  @Override
  public final Set<String> getIds() {
    return ids;
  }
  
  protected final String doGetMainId() {
    return mainId;
  }

  protected abstract _Model<M> retrieveModel();

  @Override
  public final M getModel() {
    // An obsolete wrapper is disposed and dropped before rebuilding; the finally clears the field
    // even if disposal throws, so the next step retrieves afresh.
    if (wrappingModel != null && wrappingModel.isObsolete()) {
      try {
        wrappingModel._dispose();
      } finally {
        wrappingModel = null;
      }
    }

    if (wrappingModel == null) {
      wrappingModel = retrieveModel();
    }
    
    // retrieveModel may return null, in which case nothing is held and the next call tries again.
    if (wrappingModel == null) {
      return null;
    } 

    return wrappingModel.model;
  }

  @Override
  public final void clearWeakModel() {
    if (wrappingModel == null) {
      return;
    }
    
    // Only weak wrappers are released here; strong ones stay until they report themselves
    // obsolete.
    if (wrappingModel.isWeak) {
      try {
        wrappingModel._dispose();
      } finally {
        wrappingModel = null;
      }
    }
  }

  @Override
  public final IFile getFile() {
    // Resolves a fresh handle from the stored path on each call; the file need not exist.
    return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(filePath));
  }

  protected final void checkNotDisposed() {
    if (isDisposed) {
      throw new RuntimeException(getClass().getSimpleName() + " " + filePath + " is disposed");
    }
  }

  @Override
  public final void dispose() {
    // A second dispose throws, so each instance may be disposed at most once.
    checkNotDisposed();
    isDisposed = true;
  }

  @Override
  public final boolean isDisposed() {
    return isDisposed;
  }

  @Override
  public final int hashCode() {
    return hashCode;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (this != obj && obj instanceof AbstractMFCachedResource<?>) {
      // The path is compared only between instances of the same class.
      Class<?> thisClass = this.getClass();
      Class<?> otherClass = obj.getClass();

      // Two different subclasses over the same path are not equal, so each cache type keys its own
      // instances.
      if (!thisClass.equals(otherClass)) {
        return false;
      }

      String otherFilePath = ((AbstractMFCachedResource<?>) obj).filePath;
      return filePath.equals(otherFilePath);
    }

    return false;
  }

  @Override
  public String toString() {
    return new StringBuilder(getClass().getName())
      .append("[filePath='")
      .append(filePath)
      .append("' ")
      .append(wrappingModel)
      .append("]")
      .toString();
  }

}
