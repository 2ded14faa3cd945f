/*
 * Copies an unpacked unit directory, laid out like the export archive, into a workspace project.
 * importUnitFiles sends a top-level Unit.xml and the contents of a top-level "Units" directory
 * into Units/<unitName>, skips Unit.properties, and puts every other top-level file and directory
 * at the same name under the project. importDirectory recurses through the tree, and importFile
 * replaces any workspace file that already exists. openFile then shows a file in the workbench.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;

public class WR5ImportUnitHelper {

	private WR5ImportUnitHelper() {
	}
	
	public static final void importUnitFiles(File sourceDir, String unitName, IProject targetProject) throws CoreException {
		IFolder unitsFolder = targetProject.getFolder("Units");
		// Units is created only when missing; the unit folder's create below may fail because it
		// already exists, which is ignored.
		if (!unitsFolder.exists()) {
			unitsFolder.create(true, true, null);
		}
		IFolder unitFolder = unitsFolder.getFolder(unitName);
		try {
			unitFolder.create(true, true, null);
		} catch (CoreException e) {
			//exception can occur if the folder exists
		}
		// Only regular files at the top level, with CVS and SVN metadata filtered out.
		for (File file :
			toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils.fileFileFilter()))))) {
			if (file.getName().equals("Unit.xml")) {
				importFile(file, unitFolder.getFile(file.getName()));
			} else if (!file.getName().equals("Unit.properties")) {
				importFile(file, targetProject.getFile(file.getName()));
			}
		}
		for (File dir :
			toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils.directoryFileFilter()))))) {
			// The "Units" directory holds the unit's own content, so it is merged into
			// Units/<unitName> instead of being copied under its own name.
			if (dir.getName().equals("Units")) {
				importDirectory(dir, unitFolder);
			} else {
				importDirectory(dir, targetProject.getFolder(dir.getName()));
			}
		}
	}
	
	/**
	 * Creates targetFolder, ignoring failure when it already exists, then imports subdirectories
	 * recursively before the files of this level.
	 */
	private static final void importDirectory(File sourceDir, IFolder targetFolder) throws CoreException {
		try {
			targetFolder.create(true, true, null);
		} catch (CoreException e) {
			//exception can occur if the folder exists
		}
		for (File dir :
			toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils.makeCVSAware(FileFilterUtils.makeSVNAware(FileFilterUtils.directoryFileFilter()))))) {
			importDirectory(dir, targetFolder.getFolder(dir.getName()));
		}
		for (File file :
			toFileArray(sourceDir.listFiles((FileFilter) FileFilterUtils.fileFileFilter()))) {
			importFile(file, targetFolder.getFile(file.getName()));
		}
	}

	/**
	 * An existing target is deleted and then created again from the source stream, so the source
	 * replaces it. IOException is wrapped in an ERROR CoreException with the plugin id
	 * "com.cyderex.ide.units".
	 */
	private static final void importFile(File sourceFile, IFile targetFile) throws CoreException {
		InputStream inStream = null;
		try {
			inStream = FileUtils.openInputStream(sourceFile);
			if (!targetFile.exists()) {
				targetFile.create(inStream, true, null);
			} else {
				targetFile.delete(true, null);
				targetFile.create(inStream, true, null);
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.units", 0, e.getMessage(), e));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * listFiles returns null when the path is not a directory or cannot be read; an empty array
	 * lets the callers' loops simply do nothing.
	 */
	private static final File[] toFileArray(File[] files) {
		if (files == null) {
			return FileUtils.EMPTY_FILE_ARRAY;
		} else {
			return files;
		}
	}

	public static void openFile(final IFile file, Display display) {
		// asyncExec defers the work to the UI thread, so the caller may run on any thread and does
		// not wait.
		display.asyncExec(new Runnable() {

			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage page = window.getActivePage();
				IWorkbenchPart focusPart = page.getActivePart();
				// The file is revealed in the active part only when that part accepts selections,
				// such as a navigator; the editor is opened and activated either way.
				if (focusPart instanceof ISetSelectionTarget) {
					ISelection selection = new StructuredSelection(file);
					((ISetSelectionTarget) focusPart).selectReveal(selection);
				}
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
				}
			}
		});
	}

}
