/*
 * Lets the user pick one signal file from a tree and returns that signal's UUID. The static
 * chooseBusinessObject builds the signal content provider for the given model, and it stops with a
 * message if there are no signals. Otherwise it preselects the file of the given UUID when one is
 * found and maps the chosen file back to a UUID. The private constructor sets up the
 * ElementTreeSelectionDialog with single selection, name ordering and a validator that accepts
 * exactly one file.
 */
package com.cyderex.bpm.ui.dialogs;

import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalHelper;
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

public class SignalSelectionDialog extends ElementTreeSelectionDialog {
	/**
	 * Lets the user choose a signal
	 * @param parent
	 * @param currentFile Current model
	 * @param preselection Signal UUID (can be null) 
	 * @return the UUID of the chosen signal, or null
	 */
	public static final String chooseBusinessObject(Shell parent, IFile currentFile, String preselection) {
		// A null currentFile passes a null file set to the signal collection instead of a one-file
		// set.
		BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider = new BusinessCollectionHelper.SignalCollection(currentFile != null ? Collections.singleton(currentFile) : null, true).treeContentProvider;
		// With no signals the dialog is never opened and the caller gets null.
		if(contentProvider.isEmpty()) {
			MessageDialog.openInformation(parent, "Information", "No signals are available.");
			return null;
		}
		// The dialog opens over the active workbench shell; the parent argument is used only for
		// the message above.
		SignalSelectionDialog dialog = new SignalSelectionDialog(MFUIPlugin.getActiveWorkbenchShell(), contentProvider);
		IFile preselectedFile = null;
		try {
			// A lookup failure is swallowed, so the dialog still opens, just without a preselected
			// file.
			preselectedFile = SignalHelper.findSignalFile(preselection, true);
		} catch (SignalException ex) {
			// Ignore
		}
		if(preselectedFile != null) {
			dialog.setInitialSelection(preselectedFile);
		}
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// The result is checked again, so a missing result or a non-file result gives null.
			if (result != null && result.length == 1 && result[0] instanceof IFile) {
				IFile file = (IFile) result[0];
				return SignalHelper.getSignalUUID(file);
			}
		}
		return null;
	}

	private SignalSelectionDialog(Shell parent, BusinessCollectionHelper.AbstractBusinessCollection._TreeContentProvider contentProvider) {
		super(parent, new BPMExplorerLabelProvider(MFExplorerLabelProvider.AdornmentElementsProvider.DEFAULT), contentProvider);
		setTitle("Signal Selection"); 
		setMessage("Select a signal:");
		setAllowMultiple(false);
		// The tree is rooted at the workspace kept in the provider's cache.
		setInput(contentProvider.cache.workspace);
		setComparator(new ResourceComparator(ResourceComparator.NAME));
		setHelpAvailable(true);

		ISelectionStatusValidator validator = new ISelectionStatusValidator() {
			public IStatus validate(Object[] selection) {
				// Folders, empty selections and multiple selections get an ERROR status, which
				// keeps OK from confirming them.
				if (selection.length == 1 && selection[0] instanceof IFile) {
					return new Status (IStatus.OK, "com.cyderex.bpm.ui", "");
				} else {
					return new Status (IStatus.ERROR, "com.cyderex.bpm.ui", "");
				}
			} 
		};
		setValidator (validator);
	}
	
	@Override
	protected TreeViewer createTreeViewer(Composite parent) {
		TreeViewer treeViewer = super.createTreeViewer(parent);
		// Opens the first three tree levels so the signal files show without manual expanding.
		treeViewer.expandToLevel(3);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(treeViewer.getTree(), "com.cyderex.bpm.ui.SignalSelectionDialog");
		return treeViewer;
	}
}
