/*
 * Opens the workspace container dialog rooted at the project, without a new-name field, and turns
 * the chosen container's full path into one relative to the project. Cancelling, an empty result
 * or a container outside the project returns null.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * A dialog cell editor choosing a folder of a project; the value is the folder's path relative
 * to the project, empty for the project itself.
 */
public final class FolderCellEditor extends DialogCellEditor {

	private final IProject project;

	public FolderCellEditor(Composite parent, IProject project) {
		super(parent);
		this.project = project;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(Workbenches.getActiveShell(), project,
				false, "Select a folder of " + project.getName() + ":");
		dialog.setTitle("Folder Selection");
		if (dialog.open() != ContainerSelectionDialog.OK || dialog.getResult() == null
				|| dialog.getResult().length == 0) {
			return null;
		}
		IPath path = (IPath) dialog.getResult()[0];
		if (!project.getFullPath().isPrefixOf(path)) {
			return null;
		}
		// Dropping the project segment turns /P/src/gen into src/gen and /P into the empty string.
		return path.removeFirstSegments(1).toString();
	}
}
