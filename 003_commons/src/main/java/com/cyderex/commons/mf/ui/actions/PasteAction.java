/*
 * Builds the workbench Paste action for an editor part. All paste behaviour comes from
 * AbstractPasteAction, and this class adds only the identity, labels and icons of the standard
 * Paste entry.
 */
package com.cyderex.commons.mf.ui.actions;

import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The Paste action of the MF editors: pastes the clipboard's elements, with their connections
 * to elements outside the copied set, into the selected container.
 */
public class PasteAction extends AbstractPasteAction {

	public PasteAction(IWorkbenchPart editor) {
		super(editor, false);
		// The global Paste ids bind the standard menu entry and key binding of the editor to this
		// action.
		setId(ActionFactory.PASTE.getId());
		setActionDefinitionId(ActionFactory.PASTE.getCommandId());
		setText("Paste");
		setToolTipText("Paste");
		// The platform's shared paste icons serve the enabled and disabled states.
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
	}
}
