/*
 * Builds a wizard page with a folder tree and a file name field, and creates the named file in the
 * chosen folder, either empty or with the wizard's contents. The hooks
 * createContainerContentProvider, adjustPath and validateFullResourcePath are forwarded into the
 * resource group. Every change in the group comes back through handleEvent to revalidate the page.
 * A file name and extension given before createControl are kept and applied once the group exists.
 * createNewFile runs in the wizard's progress, makes missing folders and caches the new file.
 */
package com.cyderex.commons.mf.ui.wizards;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.dialogs.ContainerGenerator;

/**
 * Wizard page that creates a new, empty file: the user chooses the folder (in the tree the wizard's
 * content provider gives, the chosen path going through adjustPath) and types the file name. The
 * initial folder is that of the first selected resource.
 */
public class MFWizardNewFileCreationPage extends WizardPage implements Listener {

	private static final int SIZING_CONTAINER_GROUP_HEIGHT = 250;

	/**
	 * The wizard's selection; it may be null, and only its first element is used.
	 */
	private final IStructuredSelection currentSelection;
	private MFResourceAndContainerGroup resourceGroup;
	private String initialFileName;
	private String initialFileExtension;
	private IFile newFile;

	public MFWizardNewFileCreationPage(String pageName, IStructuredSelection selection) {
		super(pageName);
		this.currentSelection = selection;
		// The page starts incomplete, so Finish stays off until the controls exist and validate.
		setPageComplete(false);
	}

	/** The containers offered (all projects and folders unless a wizard narrows them). */
	protected MFContainerContentProvider createContainerContentProvider() {
		return new MFContainerContentProvider();
	}

	/** The folder actually meant when the user chooses the given one. */
	protected IPath adjustPath(IPath path) {
		return path;
	}

	/** A wizard's own check of the full path of the new file. */
	protected boolean validateFullResourcePath(IPath fullPath) {
		return true;
	}

	public void createControl(Composite parent) {
		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());
		// The page is the group's listener, so handleEvent sees each change.
		resourceGroup = new MFResourceAndContainerGroup(topLevel, this, "File na&me:", "file", false,
				SIZING_CONTAINER_GROUP_HEIGHT) {
			@Override
			protected IPath adjustPath(IPath path) {
				return MFWizardNewFileCreationPage.this.adjustPath(path);
			}

			@Override
			protected MFContainerContentProvider createContainerContentProvider() {
				return MFWizardNewFileCreationPage.this.createContainerContentProvider();
			}

			@Override
			protected boolean validateFullResourcePath(IPath path) {
				// The wizard's check runs only when the group's own check has passed.
				return super.validateFullResourcePath(path) && MFWizardNewFileCreationPage.this.validateFullResourcePath(path);
			}
		};
		resourceGroup.setAllowExistingResources(false);
		IResource selected = currentSelection != null && currentSelection.getFirstElement() instanceof IResource
				? (IResource) currentSelection.getFirstElement() : null;
		if (selected != null) {
			// A selected folder or project is used itself, and a file gives its parent:
			// /P/src/a.txt gives /P/src.
			resourceGroup.setContainerFullPath(selected instanceof IContainer ? selected.getFullPath()
					: selected.getParent().getFullPath());
		}
		if (initialFileName != null) {
			resourceGroup.setResource(initialFileName);
		}
		if (initialFileExtension != null) {
			resourceGroup.setResourceExtension(initialFileExtension);
		}
		// Completeness is computed now, then the messages validatePage set are cleared.
		setPageComplete(validatePage());
		// no error shown before the user has done anything
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
	}

	public void handleEvent(Event event) {
		setPageComplete(validatePage());
	}

	protected boolean validatePage() {
		boolean valid = resourceGroup.areAllValuesValid();
		// An invalid state shows the group's problem text; a valid one clears it.
		setErrorMessage(valid ? null : resourceGroup.getProblemMessage());
		return valid;
	}

	public IPath getContainerFullPath() {
		return resourceGroup.getContainerFullPath();
	}

	public void setFileName(String value) {
		// Before createControl the value is stored and applied there.
		if (resourceGroup == null) {
			initialFileName = value;
		} else {
			resourceGroup.setResource(value);
		}
	}

	public void setFileExtension(String value) {
		if (resourceGroup == null) {
			initialFileExtension = value;
		} else {
			resourceGroup.setResourceExtension(value);
		}
	}

	/** The file made by createNewFile, or null before. */
	public IFile getNewFile() {
		return newFile;
	}

	/** The contents of the new file: empty unless a wizard gives some. */
	protected InputStream getInitialContents() {
		return null;
	}

	/** Creates the file in the chosen folder; null when it could not be made. */
	public IFile createNewFile() {
		// A second call returns the file already made, without touching the workspace.
		if (newFile != null) {
			return newFile;
		}
		return createNewFile(getContainerFullPath());
	}

	/**
	 * Creates the file under the given folder path (the folders missing on the way are made), in
	 * the wizard's progress; the user is told of a failure and null is returned.
	 */
	public IFile createNewFile(IPath containerPath) {
		// This overload does not consult the cached file and needs the page's controls, since the
		// name is read from the group.
		final IPath containerFullPath = containerPath;
		// Only a handle: /P/src with the name a.txt gives /P/src/a.txt, which does not exist yet.
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(containerPath.append(resourceGroup.getResource()));
		final InputStream contents = getInitialContents();
		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				// Two units of work: one for the folders, one for the file.
				SubMonitor progress = SubMonitor.convert(monitor, "Creating " + file.getName(), 2);
				try {
					// Makes each missing folder on the path; existing ones are left as they are.
					new ContainerGenerator(containerFullPath).generateContainer(progress.newChild(1));
					// Without contents an empty stream is written; creating a file that already
					// exists fails with CoreException.
					file.create(contents != null ? contents : new ByteArrayInputStream(new byte[0]), false,
							progress.newChild(1));
				} catch (CoreException e) {
					// Wrapped because run may only throw InvocationTargetException or
					// InterruptedException.
					throw new InvocationTargetException(e);
				}
			}
		};
		try {
			// Forked and cancelable: the work runs off the UI thread while the wizard shows
			// progress.
			getContainer().run(true, true, operation);
		} catch (InterruptedException e) {
			// A cancelled run returns null and caches nothing.
			return null;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			// A CoreException shows its status message, and any other cause its string form.
			MessageDialog.openError(getContainer().getShell(), "Creation Problems", "The file could not be created: "
					+ (cause instanceof CoreException ? ((CoreException) cause).getStatus().getMessage() : cause));
			return null;
		}
		// Cached only on success, so a failed attempt can be retried.
		newFile = file;
		return newFile;
	}
}
