/*
 * Builds the copy, paste, delete and rename actions of the explorer view and keeps them in step
 * with its selection. makeActions must run first. It creates the clipboard the copy and paste
 * actions share, and gives the paste action to the copy action so copying can refresh paste
 * enablement. The context menu and the action bars both update every action from the selection of
 * the group's context, and the menu shows only the enabled ones. dispose frees the clipboard this
 * group owns.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RenameResourceAction;

/**
 * The explorer's editing actions on resources: copy, paste, delete and rename, in the context
 * menu and as the global edit actions while the explorer is active.
 */
public class MFExplorerRefactorActionGroup extends MFExplorerActionGroup {

	/**
	 * Created in makeActions, shared by the copy and paste actions, disposed here.
	 */
	private Clipboard clipboard;

	private MFExplorerCopyAction copyAction;

	private MFExplorerPasteAction pasteAction;

	private MFDeleteResourceAction deleteAction;

	private RenameResourceAction renameAction;

	public MFExplorerRefactorActionGroup(MFExplorerView view) {
		super(view);
	}

	@Override
	protected void makeActions() {
		Shell shell = getExplorerView().getSite().getShell();
		clipboard = new Clipboard(shell.getDisplay());
		// The paste action is built first because the copy action holds a reference to it.
		pasteAction = new MFExplorerPasteAction(shell, clipboard);
		// Goes through the overridable factory so subclasses can limit what may be copied.
		copyAction = createCopyAction(shell, clipboard, pasteAction);
		deleteAction = new MFDeleteResourceAction(getExplorerView().getSite());
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		// Icons and the delete command id let menus, toolbars and key bindings treat it as the
		// standard delete.
		deleteAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		deleteAction.setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		deleteAction.setActionDefinitionId(ActionFactory.DELETE.getCommandId());
		renameAction = createRenameResourceAction(shell, getExplorerView().getViewer());
		// Binds the rename action to the workbench rename command so its key binding reaches it.
		renameAction.setActionDefinitionId(ActionFactory.RENAME.getCommandId());
	}

	/**
	 * The copy action; subclasses may refuse more selections.
	 */
	protected MFExplorerCopyAction createCopyAction(Shell shell, Clipboard clipboard, MFExplorerPasteAction pasteAction) {
		return new MFExplorerCopyAction(shell, clipboard, pasteAction);
	}

	/**
	 * The rename action; by default it offers to save the dirty editors first.
	 */
	protected RenameResourceAction createRenameResourceAction(Shell shell, TreeViewer treeViewer) {
		return new MFResourceRenameWithSavingAction(shell, treeViewer);
	}

	public final MFExplorerCopyAction getCopyAction() {
		return copyAction;
	}

	private IStructuredSelection getSelection() {
		// Falls back to an empty selection when there is no context or its selection is not
		// structured, so the actions just disable.
		return getContext() != null && getContext().getSelection() instanceof IStructuredSelection
				? (IStructuredSelection) getContext().getSelection()
				: StructuredSelection.EMPTY;
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		IStructuredSelection selection = getSelection();
		// Refreshed just before the menu is built, so enablement matches the selection at the
		// moment the menu opens.
		updateActions(selection);
		if (copyAction.isEnabled()) {
			menu.add(copyAction);
		}
		if (pasteAction.isEnabled()) {
			menu.add(pasteAction);
		}
		if (deleteAction.isEnabled()) {
			menu.add(deleteAction);
		}
		if (renameAction.isEnabled()) {
			menu.add(renameAction);
		}
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		// Registered whether enabled or not; the workbench reads each handler's enablement, which
		// updateActionBars keeps current.
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
		actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
		actionBars.setGlobalActionHandler(ActionFactory.RENAME.getId(), renameAction);
	}

	@Override
	public void updateActionBars() {
		updateActions(getSelection());
	}

	private void updateActions(IStructuredSelection selection) {
		copyAction.selectionChanged(selection);
		pasteAction.selectionChanged(selection);
		deleteAction.doSelectionChanged(selection);
		renameAction.selectionChanged(selection);
	}

	@Override
	public void dispose() {
		// Checked and set to null, so a second dispose, or one before makeActions, does nothing.
		if (clipboard != null) {
			clipboard.dispose();
			clipboard = null;
		}
		super.dispose();
	}
}
