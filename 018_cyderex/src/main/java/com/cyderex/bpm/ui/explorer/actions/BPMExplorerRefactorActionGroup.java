package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerRefactorActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.RenameResourceAction;

/**
 * Action group for overrides rename action
 * 
 */
public class BPMExplorerRefactorActionGroup extends MFExplorerRefactorActionGroup {

	/**
	 * Builds a new {@link BPMExplorerRefactorActionGroup} instance.
	 * 
	 * @param part {@link MFExplorerView} instance.
	 */
	public BPMExplorerRefactorActionGroup(MFExplorerView part) {
		super(part);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.explorer.actions.
	 * MFExplorerRefactorActionGroup#
	 * createRenameResourceAction(org.eclipse.swt.widgets.Shell,
	 * org.eclipse.jface.viewers.TreeViewer)
	 */
	protected RenameResourceAction createRenameResourceAction(final Shell shell, final TreeViewer treeViewer) {
		// Replaces the default rename action for this tree viewer with the BPM-aware one.
		return new BPMResourceNavigatorRenameAction(shell, treeViewer);
	}
}
