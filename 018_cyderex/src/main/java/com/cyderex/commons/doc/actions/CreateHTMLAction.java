/*
 * Workbench context-menu action that generates an HTML file beside the selected workspace file.
 * Selection changes keep the first selected element when it is a file, and clear it otherwise.
 * Running the action schedules a background job that names the output after the input and asks the
 * plugin singleton to render it. Each checked failure of that rendering is mapped to a job status.
 */
package com.cyderex.commons.doc.actions;

import com.cyderex.commons.doc.WRDocPlugin;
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
	 * org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 * org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Reset first, so any selection not headed by a file makes run do nothing.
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

		// The job reads the field when it executes rather than when it is scheduled, so a later
		// selection change before execution alters which file is rendered.
		Job job = new Job("Creating HTML") {

			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					createHTML(file, monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					// A CoreException keeps its own status. The other five checked types become an
					// ERROR status with code 0 and the same message. Unchecked exceptions
					// propagate to the job framework.
					return e.getStatus();
				} catch (IOException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the HTML", e);
				} catch (TransformException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the HTML", e);
				} catch (TransformerException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the HTML", e);
				} catch (SAXException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the HTML", e);
				} catch (ParserConfigurationException e) {
					return new Status(Status.ERROR, WRDocPlugin.PLUGIN_ID, 0, "Unable to create the HTML", e);
				}
			}
		};

		job.schedule();
	}

	private void createHTML(IFile file, IProgressMonitor monitor) throws CoreException, IOException, TransformException,
			TransformerException, SAXException, ParserConfigurationException {
		// For example, /ws/docs/Intro.wrdoc gives "Intro", so the output is Intro.html in the same
		// container, replacing any existing file there.
		String baseName = FilenameUtils.getBaseName(file.getLocation().toFile().getAbsolutePath());

		IFile outputFile = file.getParent().getFile(new Path(new StringBuilder(baseName).append(".html").toString()));
		WRDocPlugin.getDefault().createHTML(file, outputFile, monitor);
	}

}
