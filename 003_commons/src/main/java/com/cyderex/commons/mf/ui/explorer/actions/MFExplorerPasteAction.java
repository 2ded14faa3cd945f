/*
 * Pastes what the clipboard holds, trying workspace resources first and file system paths second,
 * and leaves the copying to the workbench's copy operations. Projects on the clipboard are copied
 * as new projects whatever the selection. Other resources and outside files need exactly one
 * selected resource, which getTarget turns into a container. updateSelection follows the same
 * branches as run and also requires the target to be accessible; the copy action triggers it again
 * after filling the clipboard.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.CopyFilesAndFoldersOperation;
import org.eclipse.ui.actions.CopyProjectOperation;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Pastes the resources, or the files of the file system, on the clipboard into the selected
 * folder or project, or into the folder of the selected file; copied projects are pasted as new
 * projects.
 */
public class MFExplorerPasteAction extends SelectionListenerAction {

	private final Shell shell;

	/**
	 * The same clipboard the copy action writes to; the action group that creates it owns it.
	 */
	private final Clipboard clipboard;

	public MFExplorerPasteAction(Shell shell, Clipboard clipboard) {
		super("&Paste");
		this.shell = shell;
		this.clipboard = clipboard;
		setId(ActionFactory.PASTE.getId());
		setActionDefinitionId(ActionFactory.PASTE.getCommandId());
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
	}

	private IResource[] getClipboardResources() {
		// Null when the clipboard holds no resource data.
		return (IResource[]) clipboard.getContents(ResourceTransfer.getInstance());
	}

	/**
	 * The container to paste into: the selected project or folder, or the parent of the
	 * selected file; null when the selection is not one resource.
	 */
	private IContainer getTarget() {
		List<? extends IResource> selected = getSelectedResources();
		// A multiple or empty selection, or any non-resource element, yields null, which disables
		// pasting files and non-project resources.
		if (selected.size() != 1 || getSelectedNonResources().size() > 0) {
			return null;
		}
		IResource resource = selected.get(0);
		// A selected file points to its parent, so selecting /p/src/a.txt pastes into /p/src; any
		// other resource is cast to a container.
		return resource instanceof IFile ? resource.getParent() : (IContainer) resource;
	}

	@Override
	public void run() {
		IResource[] resources = getClipboardResources();
		if (resources != null && resources.length > 0) {
			// Only the first element is checked, since the copy action only puts all projects or
			// no projects on the clipboard.
			if (resources[0] instanceof IProject) {
				for (IResource project : resources) {
					// Each project is copied on its own as a new project.
					new CopyProjectOperation(shell).copyProject((IProject) project);
				}
				return;
			}
			IContainer target = getTarget();
			if (target != null) {
				new CopyFilesAndFoldersOperation(shell).copyResources(resources, target);
			}
			return;
		}
		// Reached only when there are no resources on the clipboard, so files copied in another
		// program paste here.
		String[] fileNames = (String[]) clipboard.getContents(FileTransfer.getInstance());
		IContainer target = getTarget();
		if (fileNames != null && target != null) {
			new CopyFilesAndFoldersOperation(shell).copyFiles(fileNames, target);
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}
		IResource[] resources = getClipboardResources();
		// Pasting projects needs no target, so any selection that passes super enables it.
		if (resources != null && resources.length > 0 && resources[0] instanceof IProject) {
			return true;
		}
		IContainer target = getTarget();
		if (target == null || !target.isAccessible()) {
			return false;
		}
		// With an accessible target, either resource data or file paths on the clipboard enable
		// pasting.
		return (resources != null && resources.length > 0)
				|| clipboard.getContents(FileTransfer.getInstance()) != null;
	}
}
