/*
 * Lets the user pick one business object file from a workspace tree and returns that object's
 * UUID, or null. chooseBusinessObject builds the tree content provider from a BOCollection,
 * optionally scoped to the current file. When the provider has nothing to show, it reports that
 * and returns without opening a dialog. Otherwise it opens this dialog with an optional
 * preselected file. The private constructor sets up a single-selection tree whose status validator
 * accepts only one IFile, and createTreeViewer expands the tree and attaches the help context.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.ui.editors.BusinessCollectionHelper;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerLabelProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerLabelProvider;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.views.navigator.ResourceComparator;

public class BOSelectionDialog extends ElementTreeSelectionDialog {
	public static final String chooseBusinessObject(Shell parent,
			IFile currentFile, String preselection) {
		// A given currentFile is wrapped in a one-element set; without one, null is passed to the
		// collection.
		BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider = new BusinessCollectionHelper.BOCollection(
				currentFile != null ? Collections.singleton(currentFile) : null,
				true).treeContentProvider;
		if (contentProvider.isEmpty()) {
			MessageDialog.openInformation(parent, "Information",
					"No Business Objects are available.");
			return null;
		}
		// The dialog is parented to the active workbench shell, so the parent argument is used
		// only for the information message above.
		BOSelectionDialog dialog = new BOSelectionDialog(MFUIPlugin
				.getActiveWorkbenchShell(), contentProvider);
		IFile preselectedFile = null;
		// A preselection that cannot be resolved throws BOException, which is swallowed, so the
		// dialog opens with nothing selected.
		try {
			preselectedFile = BOHelper.findBOFile(preselection, true);
		} catch (BOException e) { // Just ignore it
		}
		if (preselectedFile != null) {
			dialog.setInitialSelection(preselectedFile);
		}

		// Cancel, an empty result, or a non-file result all fall through to null; only a single
		// IFile is turned into a UUID.
		if (dialog.open() == Dialog.OK) {
			Object[] res = dialog.getResult();
			if (res != null && res.length == 1) {
				if (res[0] instanceof IFile) {
					IFile file = (IFile) res[0];
					String uuid = BOHelper.getBOUUID(file);
					
					return uuid;
				}
			}
		}
		return null;
	}

	private BOSelectionDialog(Shell parent,
			BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider) {
		super(
				parent,
				new BPMExplorerLabelProvider(
						MFExplorerLabelProvider.AdornmentElementsProvider.DEFAULT), contentProvider);
		setTitle("Business Object Selection");
		setMessage("Select a Business object:");
		setAllowMultiple(false);
		// The tree's root input is the workspace held in the provider's cache; children come from
		// the same provider.
		setInput(contentProvider.cache.workspace);
		setComparator(new ResourceComparator(ResourceComparator.NAME));

		setHelpAvailable(true);
		ISelectionStatusValidator validator = new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				// OK is enabled only for exactly one file, so folders and multi-selections cannot
				// be confirmed; the status message is empty.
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
		// Expanding three levels shows the business object files without the user opening each
		// folder.
		treeViewer.expandToLevel(3);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(treeViewer.getTree(),
				"com.cyderex.bpm.ui.BusinessObjectSelectionDialog");
		return treeViewer;
	}

}
