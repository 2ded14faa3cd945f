/*
 * Supplies the entries of the BPM explorer sub-menu to the shared contributor base, which receives
 * the sub-menu label and ID in the constructor and asks createActions for the actions.
 */
package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.commons.mf.ui.contributors.AbstractMFExplorerMenuContributor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Implements the "BPM" context sub-menu.
 * 
 */
public final class BPMExplorerMenuContributor extends
		AbstractMFExplorerMenuContributor {

	/**
	 * Builds a new {@link BPMExplorerMenuContributor}
	 * 
	 * @param activeSite the workbench site
	 */
	public BPMExplorerMenuContributor(IWorkbenchSite activeSite) {
		super(activeSite,"BPM",
				"org.eclipse.ui.BPMExplorerSubMenu");
	}
	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.contributors.AbstractMFExplorerMenuContributor
	 * #createActions
	 * (org.eclipse.jface.window.IShellProvider)
	 */
	protected List<BaseSelectionListenerAction> createActions(IShellProvider shellProvider) {
		// Creates six actions, all sharing the given shell provider: MoveAction, the four
		// Rename*Action classes and the bulk documentation action, returned as a new list in the
		// order added.
		List<BaseSelectionListenerAction> ddActions = new ArrayList<BaseSelectionListenerAction>();
				ddActions.add(new MoveAction(shellProvider));
				ddActions.add(new RenameBusinessObjectFileAction(shellProvider));
				ddActions.add(new RenameGlobalTaskFileAction(shellProvider));
				ddActions.add(new RenameBusinessModelingProjectAction(shellProvider));
				ddActions.add(new RenameSignalFileAction(shellProvider));
				ddActions.add(new GenerateBPMDocRetargetBulkAction(shellProvider));
		return ddActions;
	}
}
