/*
 * Runs a Save As dialog for the BPM editor and returns a file editor input for the chosen target.
 * It returns null when the input is not file based, the user cancels, no path is chosen or the
 * copy fails. The target is produced by copying the original workspace file to the chosen path,
 * forcibly replacing any file already there.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.commons.mf.ui.editors.AbstractEditorResourceProvider;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Provides resource references for the bpm editor.
 */
public class BPMProjectEditorResourceProvider extends AbstractEditorResourceProvider{
	@Override
	public IFileEditorInput getNewEditorInputDueSaveAs(MFMultiEditor multiEditor) {
		IProgressMonitor progressMonitor = null;
		Shell shell = multiEditor.getSite().getShell();
		IEditorInput input = multiEditor.getEditorInput();
		IFileEditorInput newInput= null;
		if (!(input instanceof IFileEditorInput)) {
			WRUIStartupPlugin.logException(new Exception("Invalid input type"), "com.cyderex.bpm.ui");
			return null;
		}

		SaveAsDialog dialog = new SaveAsDialog(shell);

		IFile original = ((IFileEditorInput) input).getFile();
		if (original != null) {
			dialog.setOriginalFile(original);
		}

		dialog.create();
		// The original's location on disk is checked so that a deleted, missing or read-only
		// original is shown as a warning in the dialog instead of the default message.
		File file = original.getLocation().toFile();
		if (file == null || !file.isFile() || !file.canWrite()) {
			String message = MessageFormat.format("The original file ''{0}'' has been deleted or is not accessible.", original.getName());
			dialog.setErrorMessage(null);
			dialog.setMessage(message, IMessageProvider.WARNING);
		}
		if (dialog.open() == Dialog.CANCEL) {
			return null;
		}

		IPath filePath = dialog.getResult();
		if (filePath == null) {
			return null;
		}
		try {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IFile targetFile = workspace.getRoot().getFile(filePath);
			// When the target differs from the original, an existing target is deleted with force
			// and the original is copied over. Choosing the original itself simply wraps it in a
			// new input.
			if (targetFile != null && !targetFile.equals(original)) {
				targetFile.delete(true, null);
				original.copy(targetFile.getFullPath(), true, null);
			}
			newInput = new FileEditorInput(targetFile);
		} catch (CoreException x) {
			IStatus status = x.getStatus();
			// A CoreException with CANCEL severity is treated as a user cancellation, so no error
			// dialog appears, but null is still returned.
			if (status == null || status.getSeverity() != IStatus.CANCEL) {
				String msg = MessageFormat.format("Save could not be completed. {0}", x.getMessage());
				MessageDialog.openError(shell, "Problems During Save As...", msg);
			}
			return null;
		}
		return newInput;
	}
}
