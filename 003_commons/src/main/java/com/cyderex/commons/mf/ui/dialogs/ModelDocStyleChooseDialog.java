/*
 * Lets the user pick an accessible workspace folder or project from a tree and returns its full
 * workspace path through getDirPath. createDialogArea builds the tree from the workspace root,
 * preselects the initial path when it resolves, and routes every selection change and double-click
 * through treeSelectionChanged. That method overwrites currentDir and sets the dialog status, and
 * an error status leaves OK disabled. Subclasses supply only the label provider.
 */
package com.cyderex.commons.mf.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

public abstract class ModelDocStyleChooseDialog extends SelectionStatusDialog {
	private final Status OK_STATUS = new Status(IStatus.OK, "com.cyderex.commons.mf.ui", IStatus.OK, "", null);

	private final String modelDocName;

	/**
	 * Starts as the caller's trimmed path, used for preselection, then is replaced by the selected
	 * container's full path, or by "" when nothing valid is selected.
	 */
	private String currentDir;

	private TreeViewer treeViewer;

	private final IWorkspaceRoot workspaceRoot;

	public ModelDocStyleChooseDialog(Shell parent, String currentDir, String modelDocName) {
		super(parent);
		this.modelDocName = modelDocName;
		setTitle(modelDocName + " Style");
		// A null path becomes "", which resolves to no container, so nothing is preselected.
		this.currentDir = StringUtils.defaultString(currentDir).trim();
		this.workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);

		comp.setLayout(new GridLayout());

		GridData labelGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		labelGridData.verticalIndent = 5;
		labelGridData.heightHint = 20;
		DialogUtils.createLabel(comp, "Choose a folder containing " + modelDocName + " style:", SWT.NULL).setLayoutData(labelGridData);

		treeViewer = new TreeViewer(comp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Level 2 opens the projects so that their top-level folders are visible when the dialog
		// opens.
		treeViewer.setAutoExpandLevel(2);
		Tree tree = treeViewer.getTree();
		GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		treeGridData.widthHint = 400;
		treeGridData.heightHint = 500;
		tree.setLayoutData(treeGridData);

		treeViewer.setLabelProvider(createExplorerLabelProvider());
		treeViewer.setContentProvider(new ContentProvider());
		// Sorts siblings by label text, ignoring case.
		treeViewer.setComparator(new ViewerComparator(String.CASE_INSENSITIVE_ORDER));
		treeViewer.setInput(workspaceRoot);

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				treeSelectionChanged();
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				treeSelectionChanged();
				// The double-click goes through the overridden okPressed, so double-clicking an
				// invalid item leaves the dialog open.
				okPressed();
			}
		});

		IContainer resource = retrieveValidResource(currentDir);
		if (resource != null) {
			treeViewer.setSelection(new StructuredSelection(resource));
		}
		// Runs even when nothing was preselected, so the dialog starts with the "Folder not
		// selected" error instead of no status.
		treeSelectionChanged();
		return comp;
	}

	public abstract IBaseLabelProvider createExplorerLabelProvider();

	@Override
	protected void okPressed() {
		Button btn = getButton(IDialogConstants.OK_ID);
		// OK may not exist yet, may already be disposed, or may be disabled by an error status;
		// the dialog closes only when a valid selection has enabled it.
		if(btn == null || btn.isDisposed() || !btn.isEnabled()) {
			return;
		}
		super.okPressed();
	}

	private void treeSelectionChanged() {
		String errorMsg = null;
		Object selectedElement = ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
		// Cleared first so that an empty selection, or an element that is not a container, leaves
		// a blank path.
		currentDir = "";
		if (selectedElement instanceof IContainer) {
			currentDir = ((IContainer) selectedElement).getFullPath().toString();
		}
		if (StringUtils.isBlank(currentDir)) {
			errorMsg = "Folder not selected";
		} else if (retrieveValidResource(currentDir) == null) {
			errorMsg = "Invalid selection";
		}
		if (errorMsg == null) {
			updateStatus(OK_STATUS);
		} else {
			updateStatus(Statuses.getErrorStatus( //
					null, //
					errorMsg, //
					MFUIPlugin.getDefault().getBundle() //
					));
		}
	}

	private final IContainer retrieveValidResource(String currentDir) {
		try {
			// findMember returns null for a path with no resource, and any exception from path
			// parsing or lookup also yields null.
			IResource resource = workspaceRoot.findMember(new Path(currentDir));
			if (resource instanceof IContainer && isValidResource(resource)) {
				return (IContainer) resource;
			}
		} catch (Throwable e) {
			return null;
		}

		return null;
	}

	private static final boolean isValidResource(IResource resource) {
		// A project passes only while it is accessible, so a closed project fails; files and the
		// workspace root fail the type test.
		if ((resource instanceof IFolder || resource instanceof IProject) //
				&& resource instanceof IResource //
				&& resource.isAccessible()) {
			return true;
		}
		return false;
	}

	/**
	 * Left empty because callers read the chosen path from getDirPath instead of getResult.
	 */
	protected void computeResult() {
	}

	public String getDirPath() {
		return currentDir;
	}

	private static class ContentProvider extends BaseWorkbenchContentProvider {
		@Override
		public Object[] getChildren(Object element) {
			List<Object> list = new ArrayList<Object>();
			Object[] temp = super.getChildren(element);
			if (temp != null && temp.length > 0) {
				for (Object obj : temp) {
					if (obj instanceof IResource && isValidResource((IResource) obj)) {
						list.add(obj);
					}
				}
			}
			return list.toArray();
		}
	}
}
