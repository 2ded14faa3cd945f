package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.Workbenches;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * A dialog cell editor that provides for the user to select an existing Project in the current
 * workspace. The selected value may be accessed via {@link DialogCellEditor#getValue()} .
 *
 */
public final class ProjectCellEditor extends DialogCellEditor {
  public ProjectCellEditor(Composite parent) {
    super(parent);
  }

  /**
   * Create a new project cell editor.
   */
  public ProjectCellEditor(Composite parent, int style) {
    super(parent, style);
  }

  /**
   * Pops up the Project selection dialog.
   *
   */
  @Override
  protected final Object openDialogBox(Control cellEditorWindow) {
    // The dialog is parented to the active workbench shell, not to the cell editor control.
    ListDialog dialog = new ListDialog(Workbenches.getActiveShell());
    dialog.setTitle("Project Selection");
    dialog.setMessage("Select a project:");
    dialog.setLabelProvider(new WorkbenchLabelProvider());
    dialog.setContentProvider(new ArrayContentProvider());

    IWorkspaceRoot wsRoot = Workspaces.getRoot();
    IProject[] projects = wsRoot.getProjects();
    dialog.setInput(projects);

    // The editor value is a project name. It preselects a project only when that name resolves to
    // an existing project under the workspace root.
    Object value = getValue();
    if (value != null) {
      IResource res = wsRoot.findMember(value.toString());
      if (res instanceof IProject) {
        dialog.setInitialSelections(new Object[] { res });
      }
    }

    // open() blocks until the dialog closes; on cancel, getResult() returns null.
    dialog.open();
    Object[] result = dialog.getResult();
    if (result == null || result.length == 0) {
      // DialogCellEditor ignores a null result, so cancelling or choosing nothing keeps the
      // current value.
      return null;
    } else {
      // Only the first selection is used, and its name, not the IProject, becomes the value.
      return ((IProject) result[0]).getName();
    }
  }
}
