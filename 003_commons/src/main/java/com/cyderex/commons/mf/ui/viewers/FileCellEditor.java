/*
 * Opens a tree of the project's resources when the cell's button is pressed and returns the chosen
 * file's project-relative path as the cell value. The current value, read as such a path,
 * preselects its resource if it exists. Cancelling or choosing no file returns null, which the
 * dialog cell editor takes as no change.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog cell editor choosing a file of a project among those the filter accepts; the value
 * is the file's path relative to the project.
 */
public final class FileCellEditor extends DialogCellEditor {

	private final IProject project;

	private final IFilter filter;

	public FileCellEditor(Composite parent, IProject project, IFilter filter) {
		super(parent);
		this.project = project;
		this.filter = filter;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Workbenches.getActiveShell(),
				new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		dialog.setTitle("File Selection");
		dialog.setMessage("Select a file:");
		dialog.setInput(project);
		dialog.setAllowMultiple(false);
		dialog.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Folders and the project always pass so that the tree can be walked; files pass
				// when there is no filter or the filter accepts them.
				return !(element instanceof IFile) || filter == null || filter.select(element);
			}
		});
		dialog.setValidator(new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				// OK is enabled only for exactly one file; selecting a folder or the project shows
				// the error.
				return selection.length == 1 && selection[0] instanceof IFile
						? Status.OK_STATUS
						: new Status(IStatus.ERROR, "com.cyderex.commons.mf.ui", "Select a file");
			}
		});
		Object value = getValue();
		if (value != null) {
			// findMember returns null for a path no longer in the project, and then nothing is
			// preselected.
			IResource current = project.findMember(value.toString());
			if (current != null) {
				dialog.setInitialSelection(current);
			}
		}
		if (dialog.open() != ElementTreeSelectionDialog.OK || !(dialog.getFirstResult() instanceof IFile)) {
			return null;
		}
		// A file at /P/src/a.txt in project P gives src/a.txt.
		return ((IFile) dialog.getFirstResult()).getProjectRelativePath().toString();
	}
}
