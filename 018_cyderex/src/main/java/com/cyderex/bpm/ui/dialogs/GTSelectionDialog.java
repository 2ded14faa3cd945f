/*
 * Lets the user pick one Global Task file from a tree and returns that file's UUID.
 * chooseGlobalTask builds a GT collection content provider and stops early with an information
 * message when it is empty. Otherwise it opens the private dialog with the workspace as the tree
 * root and, where the preselection string resolves to a file, an initial selection. The validator
 * set in the constructor reports an error for anything but a single file, so the dialog cannot
 * confirm folders or an empty selection.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.gt.GTException;
import com.cyderex.bpm.core.gt.GTHelper;
import com.cyderex.bpm.ui.editors.BusinessCollectionHelper;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerLabelProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class GTSelectionDialog extends ElementTreeSelectionDialog {

	/**
	 * Returns null when no Global Task exists, when the user cancels, or when the result is not a
	 * single file; otherwise it returns the UUID that GTHelper reads from the chosen file. A null
	 * currentFile passes null to GTCollection instead of a one-element set.
	 */
	public static final String chooseGlobalTask(Shell parent, IFile currentFile, String preselection) {
		BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider = new BusinessCollectionHelper.GTCollection(
				currentFile != null ? Collections.singleton(currentFile) : null, true).treeContentProvider;
		if (contentProvider.isEmpty()) {
			MessageDialog.openInformation(parent, "Information", "No Global Tasks are available.");
			return null;
		}
		// The dialog's parent is the active workbench shell from MFUIPlugin, not the parent
		// argument; the parent argument only hosts the empty-collection message.
		GTSelectionDialog dialog = new GTSelectionDialog(MFUIPlugin.getActiveWorkbenchShell(), contentProvider);
		IFile preselectedFile = null;
		try {
			// A GTException from the lookup is swallowed, so an unknown preselection just opens
			// the dialog with nothing selected.
			preselectedFile = GTHelper.findGTFile(preselection, true);
		} catch (GTException e) {
		}
		if (preselectedFile != null) {
			dialog.setInitialSelection(preselectedFile);
		}
		if (dialog.open() == Window.OK) {
			Object[] res = dialog.getResult();
			if (res != null && res.length == 1 && res[0] instanceof IFile) {
				IFile file = (IFile) res[0];
				return GTHelper.getGTUUID(file);
			}
		}
		return null;
	}

	private GTSelectionDialog(Shell parent,
			BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider) {
		super(parent, new BPMExplorerLabelProvider(MFExplorerLabelProvider.AdornmentElementsProvider.DEFAULT),
				contentProvider);
		setTitle("Global Task Selection");
		setMessage("Select a Global Task");
		setAllowMultiple(false);
		// The tree's root input is the workspace held by the content provider's cache, and
		// children are sorted by resource name.
		setInput(contentProvider.cache.workspace);
		setComparator(new ResourceComparator(ResourceComparator.NAME));
		setHelpAvailable(true);
		// Returning ERROR for anything but exactly one IFile keeps the dialog from confirming
		// folders, projects or an empty selection.
		ISelectionStatusValidator validator = new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				if (selection.length == 1 && selection[0] instanceof IFile) {
					return new Status(IStatus.OK, "com.cyderex.bpm.ui", "");
				}
				return new Status(IStatus.ERROR, "com.cyderex.bpm.ui", "");
			}
		};
		setValidator(validator);
	}

	@Override
	protected TreeViewer createTreeViewer(Composite parent) {
		TreeViewer treeViewer = super.createTreeViewer(parent);
		// Opens the first three levels so files under nested containers show without manual
		// expansion; the help context id is the plug-in prefix plus the class name, giving
		// com.cyderex.bpm.ui.GTSelectionDialog.
		treeViewer.expandToLevel(3);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(treeViewer.getTree(), "com.cyderex.bpm.ui." + getClass().getSimpleName());
		return treeViewer;
	}

}
