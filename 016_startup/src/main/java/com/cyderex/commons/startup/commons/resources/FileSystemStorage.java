/*
 * Adapts a plain java.io.File, which may lie outside the workspace, to Eclipse's read-only
 * IStorage, opening a new stream on each getContents call. Identity follows the wrapped File, so
 * two storages over equal File objects are equal and hash alike.
 */
package com.cyderex.commons.startup.commons.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;

public class FileSystemStorage extends PlatformObject implements IStorage {

  private File file;

  public FileSystemStorage(File file) {
    this.file = file;
  }

  @Override
  public InputStream getContents() throws CoreException {
    try {
      return new FileInputStream(getFile());
    } catch (IOException e) {
      // A missing or unreadable file surfaces as a CoreException carrying an error status for this
      // plug-in, and the caller must close the returned stream.
      throw new CoreException(Statuses.getErrorStatus(e,
          "Could not read from file", WRUIStartupPlugin.getDefault().getBundle()));
    }
  }

  @Override
  public IPath getFullPath() {
    try {
      // The canonical path resolves relative segments and links; if that fails, the error is
      // logged and null is returned.
      return new Path(getFile().getCanonicalPath());
    } catch (IOException e) {
      Logs.logError(
          e,
          "Could not obtain the canonical path for file",
          WRUIStartupPlugin.getDefault().getBundle());
      return null;
    }
  }

  @Override
  public String getName() {
    return getFile().getName();
  }

  @Override
  public boolean isReadOnly() {
    // Always read-only: the class has no way to write contents.
    return true;
  }

  public File getFile() {
    return file;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof FileSystemStorage
        && getFile().equals(((FileSystemStorage) object).getFile())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return getFile().hashCode();
  }
}
