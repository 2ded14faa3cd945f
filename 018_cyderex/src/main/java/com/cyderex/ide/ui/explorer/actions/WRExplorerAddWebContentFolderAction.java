/*
 * Adds a project-level explorer action that creates a WebContent folder. Enablement and run both
 * go through getWRProject, which checks the selection again each time. After the user confirms a
 * ChooserDialog, the action creates WebContent and, if the first option was chosen, its WEB-INF
 * subfolders.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.dialogs.ChooserDialog;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.ui.actions.SelectionDispatchAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Creates a WebContent folder in a CydeRex project that has none, either empty or with the
 * predefined WEB-INF subfolders.
 */
public class WRExplorerAddWebContentFolderAction extends
		SelectionDispatchAction {

	public WRExplorerAddWebContentFolderAction(IWorkbenchSite site) {
		super(site);
		setText( "Add WebContent Folder..." );
		setToolTipText( "Add WebContent Folder..." );
	}

	@Override
	public void selectionChanged(IStructuredSelection structuredSelection) {
		// Recomputed on every selection change, so the action turns off as soon as the project has
		// a WebContent folder.
		setEnabled(getWRProject(structuredSelection) != null);
	}

	@Override
	public void run(IStructuredSelection structuredSelection) {
		// Checked again at run time because the workspace may have changed since the action was
		// enabled.
		IProject project = getWRProject(structuredSelection);
		if( project==null ) {
			return;
		}
		// Option index 0 is the predefined layout and is preselected by the last argument;
		// getSelection later returns the chosen index.
		ChooserDialog dialog = new ChooserDialog(getShell(), "WebContent Creation", null, "Choose the expected structure:", new String[]{
				"Predefined folders (WEB-INF, WEB-INF/descr, etc...)",
				"Empty"			
		}, 0);
		if( dialog.open()!=Dialog.OK ) {
			return;
		}
		IFolder webContent = project.getFolder("WebContent");
		try {
			// An error here is reported in a dialog, and the method then goes on to the subfolder
			// step.
			webContent.create(true, true, null);
		} catch (CoreException e) {
			ExceptionDialog.openException(getShell(), "Error", "Error creating the WebContent folder", e);
		}
		if( dialog.getSelection()==0 ) {
			try {
				// Parents are created before children, because creating a folder whose parent is
				// missing fails. All five calls share one try block, so the first failure skips
				// the rest.
				webContent.getFolder("WEB-INF").create(true, true, null);
				webContent.getFolder("WEB-INF/classes").create(true, true, null);
				webContent.getFolder("WEB-INF/conf").create(true, true, null);
				webContent.getFolder("WEB-INF/descr").create(true, true, null);
				webContent.getFolder("WEB-INF/groovy").create(true, true, null);
			} catch (CoreException e) {
				ExceptionDialog.openException(getShell(), "Error", "Error creating the WebContent structure", e);
			}
		}		
	}
	
	/**
	 * Returns null unless exactly one open project with the CydeRex nature is selected and it has
	 * no WebContent folder yet. A CoreException, such as a nature that cannot be read, also gives
	 * null and so disables the action.
	 */
	private IProject getWRProject(IStructuredSelection structuredSelection) {
		if( structuredSelection.size()!=1 ) {
			return null;
		}
		Object element = structuredSelection.getFirstElement();
		if( !(element instanceof IAdaptable) ) {
			return null;
		}
		// getAdapter may return null, and the instanceof check below rejects that too.
		IResource resource = ((IAdaptable)element).getAdapter(IResource.class);
		if( !(resource instanceof IProject) ) {
			return null;
		}
		IProject project = (IProject)resource;
		if( !project.isOpen() ) {
			return null;
		}
		try {
			if( !project.hasNature("com.cyderex.ide.wrprojectnature") ) {
				return null;
			}
			if( project.getFolder("WebContent").exists() ) {
				return null;
			}
			return project;
		} catch (CoreException e) {
			return null;
		}
	}

}
