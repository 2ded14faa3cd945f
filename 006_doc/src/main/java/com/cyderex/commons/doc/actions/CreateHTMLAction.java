/*
 * Offers a context-menu action that turns the selected file into an HTML file beside it.
 * selectionChanged remembers the first selected element when it is a file, and run does nothing
 * until such a file is stored. Otherwise run schedules a background job that delegates to the
 * plug-in's createHTML. Failures come back as the job's error status instead of exceptions.
 */
package com.cyderex.commons.doc.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.transform.TransformException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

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
import org.xml.sax.SAXException;

public class CreateHTMLAction implements IObjectActionDelegate {
	private IFile file;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so a selection that is empty, not structured or not starting with a file
		// leaves the action with nothing to run.
		this.file = null;
		if (selection == null) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IFile) {
				this.file = (IFile) obj;
			}
		}
	}

	public void run(IAction action) {
		if (this.file == null) {
			return;
		}
		// Work runs in a Job off the UI thread; the platform reports any non-OK status returned
		// here.
		Job job = new Job("Creating HTML") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					createHTML(CreateHTMLAction.this.file, monitor);
				} catch (CoreException e) {
					// A CoreException already carries a status, which is returned as is; every
					// other checked exception is wrapped in an error status tied to this plug-in's
					// bundle.
					return e.getStatus();
				} catch (IOException e) {
					return Statuses.getErrorStatus(e,
							"Unable to create the HTML", WRDocPlugin.getDefault().getBundle());
				} catch (TransformException e) {
					return Statuses.getErrorStatus(e,
							"Unable to create the HTML", WRDocPlugin.getDefault().getBundle());
				} catch (TransformerException e) {
					return Statuses.getErrorStatus(e,
							"Unable to create the HTML", WRDocPlugin.getDefault().getBundle());
				} catch (SAXException e) {
					return Statuses.getErrorStatus(e,
							"Unable to create the HTML", WRDocPlugin.getDefault().getBundle());
				} catch (ParserConfigurationException e) {
					return Statuses.getErrorStatus(e,
							"Unable to create the HTML", WRDocPlugin.getDefault().getBundle());
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	
	private void createHTML(IFile file, IProgressMonitor monitor) throws CoreException, IOException, TransformException, TransformerException, SAXException, ParserConfigurationException {
		// The output takes the input's base name with .html and sits in the same container, so
		// guide.wrdoc gives guide.html.
		String baseName = FilenameUtils.getBaseName(file.getLocation().toFile().getAbsolutePath());
		IFile outputFile = file.getParent().getFile(new Path(baseName + ".html"));
		WRDocPlugin.getDefault().createHTML(file, outputFile, monitor);
	}
}
