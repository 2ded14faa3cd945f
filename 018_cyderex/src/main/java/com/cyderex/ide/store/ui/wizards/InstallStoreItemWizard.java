/*
 * Shows one page that lists the store items of the given type. On Finish, it unpacks the selected
 * item's zip archive into a workspace project named after the item. The page fills the viewer
 * field that performFinish reads, and the install runs in a worker thread whose errors come back
 * as a dialog.
 */
package com.cyderex.ide.store.ui.wizards;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the store items of one resource type; Finish installs the chosen one as a workspace
 * project of its name, made from the item's archive.
 */
public final class InstallStoreItemWizard extends Wizard {

	private final IItem.ResourceType resourceType;
	private ListViewer viewer;

	public InstallStoreItemWizard(IItem.ResourceType resourceType) {
		this.resourceType = resourceType;
		setWindowTitle("CydeRex Store");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("items", "Install from the CydeRex Store", null) {
			public void createControl(Composite parent) {
				viewer = new ListViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
				viewer.setContentProvider(ArrayContentProvider.getInstance());
				viewer.setInput(StoreCore.getDefault().getItems(resourceType));
				// Finish is enabled only while something is selected, so performFinish can take
				// the first element.
				viewer.addSelectionChangedListener(event -> setPageComplete(!event.getSelection().isEmpty()));
				setPageComplete(false);
				setControl(viewer.getControl());
			}
		});
	}

	@Override
	public boolean performFinish() {
		// The selection is read here on the UI thread, because the forked runnable must not touch
		// the viewer.
		final IItem item = (IItem) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		try {
			// Checked exceptions are wrapped so that run rethrows them as
			// InvocationTargetException. The run is forked and cannot be cancelled.
			getContainer().run(true, false, monitor -> {
				try {
					install(item, monitor);
				} catch (CoreException | IOException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InvocationTargetException e) {
			// String.valueOf turns a null message into "null".
			MessageDialog.openError(getShell(), getWindowTitle(), String.valueOf(e.getTargetException().getMessage()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	private static void install(IItem item, IProgressMonitor monitor) throws CoreException, IOException {
		// A project that already exists is reused, and archive files overwrite files already in
		// it.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(item.getName());
		if (!project.exists()) {
			project.create(monitor);
		}
		project.open(monitor);
		try (InputStream in = StoreCore.getDefault().openArchive(item); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.isDirectory()) {
					continue;
				}
				IFile file = project.getFile(new Path(entry.getName()));
				// An entry such as ../x resolves outside the project, so the whole install stops
				// before that entry is written.
				if (!project.getFullPath().isPrefixOf(file.getFullPath())) {
					throw new IOException("Archive entry lies outside the project: " + entry.getName());
				}
				Workspaces.createFolders(file, monitor);
				// Copying the entry into memory keeps the zip stream open, since the workspace
				// closes the stream it is given.
				InputStream content = new ByteArrayInputStream(IOUtils.toByteArray(zip));
				if (file.exists()) {
					file.setContents(content, true, false, monitor);
				} else {
					file.create(content, true, monitor);
				}
			}
		}
	}
}
