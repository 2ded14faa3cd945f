package com.cyderex.bpm.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerRefactorActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

/**
 * Action group for the main menus and the context menu. These groups provide
 * actions for the Project<it>(New, Link, Rename, Delete...)</it>, Edit<it>(Cut,
 * paste...)</it>, Refactor<it>(Rename, Move...)</it>, Open...menus.
 * 
 */
public class BPMExplorerMainActionGroup extends MFExplorerMainActionGroup {

	/**
	 * Builds a new {@link BPMExplorerMainActionGroup} instance.
	 * 
	 * @param part {@link MFExplorerView} instance.
	 */
	public BPMExplorerMainActionGroup(MFExplorerView part) {
		super(part);
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup
	 * #createExplorerWorkspaceGroup
	 * (com.cyderex.commons.mf.ui.explorer.views.MFExplorerView)
	 */
	protected MFExplorerActionGroup createExplorerWorkspaceGroup(MFExplorerView explorerView) {
		// Supplies the BPM workspace action group in place of the base one.
		return new BPMExplorerWorkspaceActionGroup(explorerView);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup
	 * #createExplorerRefactorActionGroup
	 * (com.cyderex.commons.mf.ui.explorer.views.MFExplorerView)
	 */
	protected MFExplorerRefactorActionGroup createExplorerRefactorActionGroup(MFExplorerView explorerView) {
		// Supplies the BPM refactor group, which swaps in the BPM-aware rename action.
		return new BPMExplorerRefactorActionGroup(explorerView);
	}

}
