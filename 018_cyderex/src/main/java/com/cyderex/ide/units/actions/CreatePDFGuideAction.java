/*
 * Workbench action that builds a PDF guide for the selected unit project in a background job. It
 * regenerates the .wrdoc file with createWRDoc, then has the WRDoc plugin convert it into a PDF
 * with the same base name beside it.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;

/**
 * Azione che genera da un {@link IUnitProject} la rispettiva documentazione in
 * formato <em>PDF</em>.
 * 
 */
public class CreatePDFGuideAction extends AbstractCreateDocAction {

	@Override
	public void run(IAction action) {
		// No job is scheduled when the selection has no unit project.
		if (getSelectedProject() == null) {
			return;
		}
		Job job = new Job("Creating PDF guide") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					// The project is resolved again from the current selection when the job runs.
					createPDF(getSelectedProject(), monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					// A CoreException passes its own status up, while I/O and transform errors are
					// wrapped in an error status for this plugin.
					return e.getStatus();
				} catch (IOException e) {
					return new Status(IStatus.ERROR, "com.cyderex.ide.units", IStatus.OK,
							"Unable to write the WRDoc file", e);
				} catch (TransformException e) {
					return new Status(IStatus.ERROR, "com.cyderex.ide.units", IStatus.OK,
							"Unable to write the WRDoc file", e);
				}
			}
		};
		job.schedule();
	}

	private void createPDF(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException,
			TransformException {
		monitor.beginTask("Creating Units Reference Guide (PDF)", 100);
		try {
			// Half of the progress goes to generating the .wrdoc file and half to the PDF
			// conversion.
			IFile wrDocFile = createWRDoc(unitProject, new SubProgressMonitor(monitor, 50));
			String baseName = FilenameUtils.getBaseName(wrDocFile.getLocation().toFile().getAbsolutePath());
			// For Doc~/Sales_Units.wrdoc the base name is Sales_Units, so the PDF is written to
			// Doc~/Sales_Units.pdf.
			IFile pdfFile = wrDocFile.getParent().getFile(new Path(baseName + ".pdf"));
			WRDocPlugin.getDefault().createPDF(wrDocFile, pdfFile, new SubProgressMonitor(monitor, 50));
		} finally {
			monitor.done();
		}
	}

}
