/*
 * Extends GEF's delete action so that a delete in an MFGraphEditor first offers the editor a
 * pre-delete hook, then asks the user to confirm, runs the delete command on the command stack and
 * finally calls a post-delete hook. Enablement also asks the editor whether it can handle the
 * selection before falling back to the stock rule. When the built command is a DeleteCommand, on
 * its own or as the lone child of a compound, it receives the viewer and editor before it runs.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public class ConfirmDeleteAction extends DeleteAction {

	/**
	 * Viewer given at construction; may be null, in which case getEditPartViewer adapts one from
	 * the workbench part.
	 */
	private final EditPartViewer viewer;

	public ConfirmDeleteAction(
		IWorkbenchPart part,
		EditPartViewer viewer) {
		super(part);
		this.viewer = viewer;
	}

	/** @see DeleteAction#calculateEnabled() */
	@Override
	protected boolean calculateEnabled() {
		IWorkbenchPart workbenchPart = getWorkbenchPart();
		// The editor's own check comes first, so a selection the stock rule rejects can still
		// enable the action.
		if (workbenchPart instanceof MFGraphEditor
		&& ((MFGraphEditor)workbenchPart).canPerformPreDeleteAction(getSelectedObjects()))
			return true;
		return super.calculateEnabled();
	}

	@Override
	public final void setSelection(ISelection selection) {
		super.setSelection(selection);
	}

	/** @see DeleteAction#run() */
	@Override
	public void run() {
		List<?> selectedObjects = getSelectedObjects();
		IWorkbenchPart workbenchPart = getWorkbenchPart();
		// A true result means the editor handled the deletion itself, so no command is built and
		// no confirmation is shown.
		if (workbenchPart instanceof MFGraphEditor
		&& ((MFGraphEditor)workbenchPart).performPreDeleteAction(selectedObjects))
			return;

		Command cmd = createDeleteCommand(selectedObjects);
		// A missing or non-executable command ends the action quietly, before any dialog appears.
		if (cmd == null || !cmd.canExecute())
			return;
		Shell shell = Workbenches.getActiveShell();
		String confirmMessage = getConfirmMessage(selectedObjects);
		if (MessageDialog.openQuestion(shell, "Confirm Delete",
			confirmMessage)) {
			// GEF's unwrap returns the lone child when the compound holds exactly one command, so
			// a single DeleteCommand can be recognised below.
			if (cmd instanceof CompoundCommand)
				cmd = ((CompoundCommand) cmd).unwrap();
			if (cmd instanceof DeleteCommand) {
				((DeleteCommand) cmd).setEditPartViewer(getEditPartViewer());
				if (getWorkbenchPart() instanceof MFGraphEditor)
					((DeleteCommand) cmd).setEditor((MFGraphEditor) getWorkbenchPart());
			}
			// Running through the command stack makes the deletion undoable.
			getCommandStack().execute(cmd);
			// The post-delete hook runs only after the user confirmed and the command executed.
			if (workbenchPart instanceof MFGraphEditor
			&& ((MFGraphEditor)workbenchPart).performPostDeleteAction(selectedObjects))
				return;
		}
	}

	/**
	 * Subclasses may override this to word the question for the selection; the default ignores the
	 * list.
	 */
	protected String getConfirmMessage(List<?> selectedObjects) {
		return "Are you sure you want to delete selected items ?";
	}

	/**
	 * Returns the {@link EditPartViewer} handed to the delete command.
	 * @return the viewer given at construction, otherwise the one adapted from the workbench part, or
	 * <code>null</code> if one is not available 
	 */
	protected EditPartViewer getEditPartViewer() {
		if (viewer != null)
			return viewer;
		if (getWorkbenchPart() == null)
			return null;
		return getWorkbenchPart().getAdapter(EditPartViewer.class);
	} 
}
