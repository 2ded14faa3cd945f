/*
 * Shared base for the documentation actions. It remembers the project picked in the workbench
 * selection, maps it to its unit model project, and renders that unit project into a .wrdoc file
 * through a Groovy template shipped in the plugin bundle. Subclasses call getSelectedProject to
 * decide whether to run, then createWRDoc to produce the source file that their own conversion
 * step consumes. The project field is the only state, and it is rewritten on every selection
 * change.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

/**
 * Classe astratta che fornisce dei metodi di utility utili per la generazione
 * della documentazione in formato <em>WRDoc</em>.
 * 
 */
public abstract class AbstractCreateDocAction implements IObjectActionDelegate {

	private IProject project;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first so that a selection which is not a project never leaves a stale project
		// behind.
		project = null;
		if (selection == null)
			return;
		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IProject)
				project = (IProject) obj;
		}
	}

	public IUnitProject getSelectedProject() {
		// Looks up the model element for the remembered resource; anything that is not a unit
		// project yields null, which the subclasses treat as nothing to do.
		IUnitModelElement modelElem = UnitsPlugin.getUnitModel().getElementByResource(project);
		if (modelElem instanceof IUnitProject)
			return (IUnitProject) modelElem;
		return null;
	}

	protected IFile createWRDoc(IUnitProject unitProject, IProgressMonitor monitor) throws CoreException, IOException,
			TransformException {
		monitor.beginTask("Creating WRDoc", 100);
		try {
			// The template is packaged inside this bundle, and toFileURL gives a file-system URL
			// so it can be opened as a File even when the bundle is archived.
			Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
			URL templateURL = FileLocator.toFileURL(bundle.getEntry("WRDoc/UnitProject2WRDoc.template"));
			File templateFile = new File(templateURL.getFile());
			GroovyTemplate template = WRDocPlugin.getDefault().getGroovyRegistry()
					.getGroovyTemplate(templateFile, null, WRDocPlugin.getDefault().getGroovyClassLoader());
			// The progress weights 10, 10 and 80 add up to the 100 units begun above.
			monitor.worked(10);
			IFolder docFolder = unitProject.getProject().getFolder("Doc~");
			if (!docFolder.exists()) {
				// Created with FORCE and as a local resource so the output folder exists before
				// the file is placed in it.
				docFolder.create(IResource.FORCE, true, null);
			}
			IFile wrDocFile = docFolder
					.getFile(StringUtils.replace(unitProject.getExternalName(), " ", "_") + ".wrdoc");
			if (wrDocFile.exists()) {
				// Any previous output is deleted because creating a file where one already exists
				// fails.
				wrDocFile.delete(true, null);
			}
			monitor.worked(10);
			// The template sees two bindings: the unit project and a logger.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("unitProject", unitProject);
			map.put("logger", Logger.getLogger("CydeRexConsoleLogger"));
			StringWriter writer = new StringWriter();
			// The whole document is rendered into memory before the file is written, so a template
			// failure writes no partial file, although the old file has already been deleted.
			template.evaluate(map, writer);
			wrDocFile.create(IOUtils.toInputStream(writer.toString()), IResource.FORCE, null);
			monitor.worked(80);
			return wrDocFile;
		} finally {
			// Closing the monitor in finally keeps the caller's progress consistent when a step
			// throws.
			monitor.done();
		}
	}
}
