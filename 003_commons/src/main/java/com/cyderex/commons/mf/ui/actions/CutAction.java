/*
 * Builds the workbench Cut action for an editor part. Enablement and the cut itself go through the
 * base class's clipboard manager for the default data id, which does the copy and the delete.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The Cut action of the MF editors. Copies the selected elements to the editor's clipboard, then deletes them in one undoable command.
 */
public class CutAction extends AbstractClipboardAction {

	public CutAction(IWorkbenchPart editor) {
		super(editor);
		// Registering under the global Cut ids routes the standard menu entry and key binding of
		// the editor to this action.
		setId(ActionFactory.CUT.getId());
		setActionDefinitionId(ActionFactory.CUT.getCommandId());
		setText("Cut");
		setToolTipText("Cut");
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
	}

	@Override
	public boolean calculateEnabled() {
		// Enabled only while the manager reports that the default data can be cut. It is
		// recomputed when the base class asks.
		return getClipboardManager().canCut(ClipboardManager.DEFAULT_DATA_ID);
	}

	@Override
	public void run() {
		// The same data id as the enablement check, so run acts on the data that calculateEnabled
		// approved.
		getClipboardManager().cut(ClipboardManager.DEFAULT_DATA_ID);
	}
}
