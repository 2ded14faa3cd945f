/*
 * Asks for confirmation and then deletes the problem markers, including subtypes, on the resource
 * that MFPlugin returns for the current web project and on everything beneath it. A CoreException
 * from the deletion is reported in an exception dialog instead of being thrown.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Clear the problem markers.
 * 
 */
public class ClearProblemsAction extends AbstractFindProblemsAction {

	public ClearProblemsAction(IWorkbenchPart part) {
		super(part);
		// The id is the runtime class name, so a subclass gets its own id.
		setId(getClass().getName());
		setText("Clear Problems");
		setDescription("Clear Problems");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.CLEAR_PROBLEMS));
	}

	public void run() {
		Shell shell = Workbenches.getActiveShell();
		if (MessageDialog.openQuestion(shell, "Confirm Delete",
				"Are you sure you want to delete the problems of the current project?")) {
			try {
				MFPlugin
						.getDefault()
						.getFile(getWebProject())
						.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			} catch (CoreException e) {
				ExceptionDialog.openException(Workbenches.getActiveShell(), "Problems",
						"Unable to clear problems", e);
			}
		}
	}

}
