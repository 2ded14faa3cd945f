/*
 * Resolves the path behind an editor input, returning null when none can be found.
 */
package com.cyderex.commons.mf.ui.editors.script;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IStorageEditorInput;

final class EditorUtils
{
  private EditorUtils()
  {
  }

  /**
   * Tries a path input first, then a storage input, then an IStorage adapter. A storage that fails
   * to load is logged and yields null. A storage input never falls through to the adapter lookup.
   */
  @Nullable
  static IPath getEditorInputPath(IEditorInput input) {
    if ((input instanceof IPathEditorInput)) {
      return ((IPathEditorInput)input).getPath();
    }
    if ((input instanceof IStorageEditorInput)) {
      try {
        return ((IStorageEditorInput)input).getStorage().getFullPath();
      }
      catch (CoreException e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        return null;
      }
    }
    IStorage adapter = input.getAdapter(IStorage.class);
    if (adapter == null) {
      return null;
    }
    return adapter.getFullPath();
  }
}
