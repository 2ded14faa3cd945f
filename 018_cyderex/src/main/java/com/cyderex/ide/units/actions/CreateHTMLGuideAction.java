/*
 * Workbench action that builds an HTML guide for the selected unit project in a background job. It
 * regenerates the .wrdoc file with createWRDoc, then asks the WRDoc plugin to convert it into an
 * HTML file with the same base name in the same folder.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.ide.units.core.IUnitProject;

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
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.xml.sax.SAXException;

/**
 * Azione che genera da un {@link IUnitProject} la rispettiva documentazione in
 * formato <em>HTML</em>.
 * 
 */
public class CreateHTMLGuideAction extends AbstractCreateDocAction {

	@Override
	public void run(IAction action) {
		// Selections with no unit project behind them schedule nothing.
		if (getSelectedProject() == null) {
			return;
		}
		Job job = new Job("Creating HTML guide") {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				try {
					// The selected project is looked up again here, when the job actually runs.
					createHTML(getSelectedProject(), monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					// Core failures keep their own status; every other Throwable, including the
					// XML parsing and transformation errors that createHTML declares, becomes an
					// error status wrapping the cause.
					return e.getStatus();
				} catch (Throwable e) {
					return new Status(IStatus.ERROR, "com.cyderex.ide.units", IStatus.OK,
							"Unable to write the WRDoc file", e);
				}
			}
		};
		job.schedule();
	}

	private void createHTML(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException,
			TransformException, SAXException, TransformerException, ParserConfigurationException {
		monitor.beginTask("Creating Units Reference Guide (HTML)", 100);
		try {
			// Generation and conversion each take 50 of the 100 units.
			IFile wrDocFile = createWRDoc(unitProject, new SubProgressMonitor(monitor, 50));
			// The base name drops the folder and the extension, so Doc~/Sales_Units.wrdoc gives
			// Sales_Units and the output becomes Doc~/Sales_Units.html.
			String baseName = FilenameUtils.getBaseName(wrDocFile.getLocation().toFile().getAbsolutePath());
			IFile htmlFile = wrDocFile.getParent().getFile(new Path(baseName + ".html"));
			WRDocPlugin.getDefault().createHTML(wrDocFile, htmlFile, new SubProgressMonitor(monitor, 50));
		} finally {
			monitor.done();
		}
	}
}
