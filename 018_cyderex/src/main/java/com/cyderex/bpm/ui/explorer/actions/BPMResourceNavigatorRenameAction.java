/*
 * Extends the explorer rename so that four BPM refactoring actions get the first claim on the
 * selection. All four see every selection change. The rename is enabled when the base rename or
 * any of them accepts the selection, and run hands the work to the first enabled one in list order
 * before falling back to the plain rename.
 */
package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFResourceRenameWithSavingAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * The explorer's Rename action: a BPM project, business object, global task or signal file is
 * renamed by its BPM refactoring (which updates the references to it); any other resource is
 * renamed in place as usual.
 */
public class BPMResourceNavigatorRenameAction extends MFResourceRenameWithSavingAction {

	/**
	 * List order is priority: when several actions accept the same selection, the earlier one
	 * runs.
	 */
	private final List<AbstractRefactorRenameAction> refactorRenameActions = new ArrayList<AbstractRefactorRenameAction>();

	public BPMResourceNavigatorRenameAction(final Shell shell, TreeViewer viewer) {
		super(shell, viewer);
		// Hands the refactorings the same shell that was passed to this action.
		IShellProvider shellProvider = new IShellProvider() {
			public Shell getShell() {
				return shell;
			}
		};
		refactorRenameActions.add(new RenameBusinessModelingProjectAction(shellProvider));
		refactorRenameActions.add(new RenameBusinessObjectFileAction(shellProvider));
		refactorRenameActions.add(new RenameGlobalTaskFileAction(shellProvider));
		refactorRenameActions.add(new RenameSignalFileAction(shellProvider));
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enabled = false;
		// Every action is updated, with no early exit, so that run later reads a current isEnabled
		// from each of them.
		for (AbstractRefactorRenameAction action : refactorRenameActions) {
			action.selectionChanged(selection);
			enabled |= action.isEnabled();
		}
		// The base check is the left operand, so it always runs and keeps its own state in step as
		// well.
		return super.updateSelection(selection) || enabled;
	}

	@Override
	public void run() {
		// The first BPM refactoring that accepts the selection renames it.
		for (AbstractRefactorRenameAction action : refactorRenameActions) {
			if (action.isEnabled()) {
				action.run();
				return;
			}
		}
		super.run();
	}
}
