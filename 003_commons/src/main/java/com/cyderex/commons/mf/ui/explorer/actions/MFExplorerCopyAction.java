/*
 * Puts the selected workspace resources on the clipboard in up to three formats, then has the
 * paste action re-check whether it can be enabled. updateSelection sets enablement. The selection
 * must be non-empty and made only of resources, and those must be either all projects or all
 * non-projects sharing one parent, before the isValidSelection hook gets the last word. run reads
 * the same selected resources and builds a list of their names joined by newlines and an array of
 * their file system paths. It then picks the set of formats by whether every resource had a path.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * Copies the selected resources to the clipboard: as resources for the explorer's paste, as
 * files for other programs and as their names for text fields. Either projects only, or files
 * and folders of one parent, can be copied.
 */
public class MFExplorerCopyAction extends SelectionListenerAction {

	/**
	 * Shared with the paste action; the refactor action group creates it and disposes it, not this
	 * action.
	 */
	private final Clipboard clipboard;

	/**
	 * May be null, in which case run skips refreshing the paste action.
	 */
	private final MFExplorerPasteAction pasteAction;

	public MFExplorerCopyAction(Shell shell, Clipboard clipboard, MFExplorerPasteAction pasteAction) {
		super("&Copy");
		this.clipboard = clipboard;
		this.pasteAction = pasteAction;
		setId(ActionFactory.COPY.getId());
		setActionDefinitionId(ActionFactory.COPY.getCommandId());
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
	}

	@Override
	public void run() {
		List<? extends IResource> resources = getSelectedResources();
		// Turned into an array because the resource transfer takes an IResource[].
		IResource[] resourceData = resources.toArray(new IResource[resources.size()]);
		StringBuilder names = new StringBuilder();
		// Sized for every resource but filled only for those with a local path; fileCount counts
		// the slots used.
		String[] fileNames = new String[resourceData.length];
		int fileCount = 0;
		for (IResource resource : resourceData) {
			if (names.length() > 0) {
				// Names are separated, not terminated: resources a and b give "a", the separator,
				// then "b".
				names.append(System.getProperty("line.separator"));
			}
			names.append(resource.getName());
			// Null when the resource has no location in the local file system.
			IPath location = resource.getLocation();
			if (location != null) {
				fileNames[fileCount++] = location.toOSString();
			}
		}
		// Files are offered only when every resource has a path, so the array has no empty slots;
		// three resources with two paths give fileCount 2 against length 3 and fall back to
		// resources plus text.
		if (fileCount == fileNames.length && fileCount > 0) {
			clipboard.setContents(new Object[] { resourceData, fileNames, names.toString() },
					new Transfer[] { ResourceTransfer.getInstance(), FileTransfer.getInstance(), TextTransfer.getInstance() });
		} else {
			clipboard.setContents(new Object[] { resourceData, names.toString() },
					new Transfer[] { ResourceTransfer.getInstance(), TextTransfer.getInstance() });
		}
		// The clipboard now has content: the paste action may become enabled.
		if (pasteAction != null && pasteAction.getStructuredSelection() != null) {
			// Feeding the paste action its own unchanged selection makes it run updateSelection
			// again against the new clipboard contents.
			pasteAction.selectionChanged(pasteAction.getStructuredSelection());
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// A non-empty selection of nothing but resources is required; any selected non-resource
		// disables copying.
		if (!super.updateSelection(selection) || selection.isEmpty() || getSelectedNonResources().size() > 0) {
			return false;
		}
		List<? extends IResource> resources = getSelectedResources();
		// The first resource sets the mode: a project first means every element must be a project,
		// and a file first means every element must be a non-project with the same parent.
		boolean projects = resources.get(0) instanceof IProject;
		IResource parent = resources.get(0).getParent();
		for (IResource resource : resources) {
			if ((resource instanceof IProject) != projects || (!projects && !resource.getParent().equals(parent))) {
				return false;
			}
		}
		return isValidSelection(selection);
	}

	/**
	 * Hook for subclasses to refuse some selections; every selection of resources is copied by
	 * default.
	 */
	protected boolean isValidSelection(IStructuredSelection structuredSelection) {
		return true;
	}
}
