/*
 * Workbench action that turns the selected unit project into an Eclipse help reference. It first
 * regenerates the .wrdoc file through the inherited createWRDoc, then hands that file to the WRDoc
 * plugin, which writes the help output into the same folder. The work runs in a background job,
 * and the status it returns reports any failure.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;

public class CreateEclipseHelpReferenceAction extends AbstractCreateDocAction {

	public void run(IAction action) {
		// Without a unit project behind the selection, nothing is scheduled.
		if (getSelectedProject() == null) {
			return;
		}
		Job job = new Job("Building Eclipse Help Reference") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					// The selected project is read again when the job runs, not captured when it
					// is scheduled.
					createEclipseHelpReference(getSelectedProject(), monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					return e.getStatus();
				} catch (IOException e) {
					return new Status(IStatus.ERROR, "com.cyderex.ide.units", IStatus.OK,
							"Unable to create the Eclipse help reference", e);
				} catch (TransformException e) {
					return new Status(IStatus.ERROR, "com.cyderex.ide.units", IStatus.OK,
							"Unable to create the Eclipse help reference", e);
				}
			}
		};
		job.schedule();
	}

	private void createEclipseHelpReference(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException,
			IOException, TransformException {
		monitor.beginTask("Creating Eclipse help reference", 100);
		try {
			// Each step gets half of the 100 units through its own sub-monitor.
			IFile wrDocFile = createWRDoc(unitProject, new SubProgressMonitor(monitor, 50));
			// The cast holds because createWRDoc always places the file inside a project folder.
			WRDocPlugin.getDefault().createEclipseHelpReference(wrDocFile, (IFolder) wrDocFile.getParent(),
					new SubProgressMonitor(monitor, 50));
		} finally {
			monitor.done();
		}
	}

}
