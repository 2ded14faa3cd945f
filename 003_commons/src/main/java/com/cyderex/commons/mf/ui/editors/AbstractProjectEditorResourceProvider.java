/*
 * Save-as for project editors: it asks the user for a workspace path in a SaveAsDialog, warning
 * when the original file is missing or not writable, writes the original's contents to the chosen
 * file and returns a file editor input for it. A cancelled dialog, a null result or a
 * CoreException give null; an error dialog is shown unless the status has cancel severity.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;

public class AbstractProjectEditorResourceProvider extends AbstractEditorResourceProvider {

  @Override
  public IFileEditorInput getNewEditorInputDueSaveAs(MFMultiEditor multiEditor) {
    Shell shell = multiEditor.getSite().getShell();
    IEditorInput input = multiEditor.getEditorInput();
    // Only file-based inputs can be saved under a new name; any other input is logged and gives
    // null.
    if (!(input instanceof IFileEditorInput)) {
      Logs.logError("Invalid input type", MFUIPlugin.getDefault().getBundle());
      return null;
    }
    SaveAsDialog dialog = new SaveAsDialog(shell);
    IFile original = ((IFileEditorInput) input).getFile();
    if (original != null)
      dialog.setOriginalFile(original);
    // The dialog is created before its message is set.
    dialog.create();

    File file = original.getLocation().toFile();
    // The warning replaces any error message but does not stop the user from saving.
    if ((file == null) || !file.isFile() || !file.canWrite()) {
      String message = MessageFormat.format("The original file ''{0}'' has been deleted or is not accessible.", //$NON-NLS-1$
          original.getName());
      dialog.setErrorMessage(null);
      dialog.setMessage(message, IMessageProvider.WARNING);
    }
    if (dialog.open() == Window.CANCEL) {
      return null;
    }

    IPath filePath = dialog.getResult();
    if (filePath == null) {
      return null;
    }

    // Write the original's contents to the chosen file
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    try {
      IFile targetFile = workspace.getRoot().getFile(filePath);
      // An existing file at the target has its contents replaced; otherwise the original is
      // copied there. Choosing the original itself leaves it untouched.
      if (!targetFile.equals(original)) {
        if (targetFile.exists()) {
          // Contents are read with force set, so a file out of sync with the disk is still read,
          // and the target keeps local history.
          targetFile.setContents(original.getContents(true), true, true, null);
        } else {
          original.copy(targetFile.getFullPath(), true, null);
        }
      }
      return new FileEditorInput(targetFile);
    } catch (CoreException x) {
      IStatus status = x.getStatus();
      // Operations cancelled by status return null quietly; any other failure also shows an error
      // dialog.
      if (status == null || status.getSeverity() != IStatus.CANCEL) {
        String msg = MessageFormat.format("Save could not be completed. {0}", x.getMessage());
        MessageDialog.openError(shell, "Problems During Save As...", msg);
      }
      return null;
    }
  }
}
