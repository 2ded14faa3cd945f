/*
 * Workbench context-menu action that writes a PDF next to the selected workspace file. Each
 * selection change stores the first selected element if it is a file. Running the action schedules
 * a background job that derives the output name and passes both files to the plugin singleton's
 * PDF generation. The job turns any checked failure into an error status.
 */
package com.cyderex.commons.doc.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.TransformException;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class CreatePDFAction implements IObjectActionDelegate {

	private IFile file;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so a selection that is empty, not structured or not headed by a file
		// leaves the action with nothing to run.
		file = null;
		if (selection == null) {
			return;
		}

		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IFile) {
				file = (IFile) obj;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (file == null) {
			return;
		}

		// The anonymous job reads the field when it executes, not when it is scheduled, so it uses
		// whatever file is stored at that moment.
		Job job = new Job("Creating PDF") {

			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					createPDF(file, monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					// A CoreException already carries a status, so it is returned as is. The other
					// checked failures are wrapped in an ERROR status with code 0. Unchecked
					// exceptions are not caught here.
					return e.getStatus();
				} catch (IOException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the PDF", e);
				} catch (TransformException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the PDF", e);
				}
			}
		};

		job.schedule();
	}

	private void createPDF(IFile file, IProgressMonitor monitor) throws CoreException, IOException, TransformException {
		// For example, /ws/docs/Guide.wrdoc gives base name "Guide" and the output Guide.pdf in
		// the same container. The plugin deletes any existing file of that name before rendering.
		String baseName = FilenameUtils.getBaseName(file.getLocation().toFile().getAbsolutePath());

		IFile outputFile = file.getParent().getFile(new Path(new StringBuilder(baseName).append(".pdf").toString()));
		WRDocPlugin.getDefault().createPDF(file, outputFile, monitor);
	}
}
