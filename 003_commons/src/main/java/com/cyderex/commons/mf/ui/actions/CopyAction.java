/*
 * Builds the workbench Copy action for an editor part and lets the base class's clipboard manager
 * decide and do the work. calculateEnabled asks whether the default data can be copied, and run
 * performs the copy.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The Copy action of the MF editors. Copies the selected elements to the editor's clipboard.
 */
public class CopyAction extends AbstractClipboardAction {

	public CopyAction(IWorkbenchPart editor) {
		super(editor);
		// The global action id and command id tie this action to the standard Copy menu entry and
		// key binding of the editor.
		setId(ActionFactory.COPY.getId());
		setActionDefinitionId(ActionFactory.COPY.getCommandId());
		setText("Copy");
		setToolTipText("Copy");
		// The shared workbench images give the action the platform's usual copy icons, enabled and
		// disabled.
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
	}

	@Override
	public boolean calculateEnabled() {
		// Enablement depends only on whether the manager can copy the default data. It is
		// recomputed each time the base class asks for it.
		return getClipboardManager().canCopy(ClipboardManager.DEFAULT_DATA_ID);
	}

	@Override
	public void run() {
		// Unlike cut, copy is called without a data id.
		getClipboardManager().copy();
	}
}
