/*
 * Expands or collapses the first selected tree node edit part, with the direction fixed at
 * construction. The action is enabled only when that node has children.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.ui.editors.DefaultTreeNodeEditPart;

import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractExpandCollapseAction extends MFSelectionAction {

	private boolean expand;

	/**
	 * Constructor
	 * 
	 * @param part
	 *            edit part
	 * @param expand
	 *            boolean parameter used to select the expand/collapse action
	 */
	public AbstractExpandCollapseAction(IWorkbenchPart part, boolean expand) {
		super(part);
		this.expand = expand;
	}

	protected final boolean calculateEnabled() {
		// Any exception during the check, including one from hasChildren, counts as disabled.
		try {
			DefaultTreeNodeEditPart editPart = getDefaultTreeNodeEditPart();
			if (editPart == null || !editPart.hasChildren()) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public final void run() {

		DefaultTreeNodeEditPart editPart = getDefaultTreeNodeEditPart();
		if (editPart == null)
			return;

		editPart.toggleExpand(expand, true);
	}

	/**
	 * Only the first selected object counts. An empty selection or a first element that is not a
	 * tree node gives null.
	 */
	private DefaultTreeNodeEditPart getDefaultTreeNodeEditPart() {
		List selection = getSelectedObjects();
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		Object s0 = selection.get(0);
		if (!(s0 instanceof DefaultTreeNodeEditPart)) {
			return null;
		}
		return (DefaultTreeNodeEditPart) s0;
	}

}
