/*
 * Clones a style project under a new workspace project name. setSelection resolves the source
 * IStyleProject and enables the action. run then asks for a name checked by INPUT_VALIDATOR.
 * Inside a WorkspaceModifyOperation shown in a progress dialog, cloneStyleProject creates the new
 * project, copies the source directory onto it from disk, and fix renames the css folder and
 * rewrites LinkedResource paths in Layout.xml. srcStyleProject is shared between setSelection and
 * run and is cleared after each run, so every run needs a fresh setSelection.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WRExplorerCloneStyleAction extends Action {

	public final static String ID = "org.eclipse.ui.CloneStyleAction";
	
	private IWorkbenchPage fWorkbenchPage;
	/**
	 * Source chosen by setSelection; null means there is nothing to clone.
	 */
	private IStyleProject srcStyleProject;

	public WRExplorerCloneStyleAction(IWorkbenchPage page) {
		super("Clone...");
		fWorkbenchPage= page;
	}

	public void setSelection(IStructuredSelection structuredSelection) {
		// Disabled and cleared first, so a rejected selection leaves no stale source behind.
		setEnabled(false);
		this.srcStyleProject = null;
		if (structuredSelection != null && structuredSelection.size() == 1) {
			Object obj = structuredSelection.getFirstElement();
			if (obj instanceof IStyleProject) {
				srcStyleProject = (IStyleProject) obj;
			} else if (obj instanceof IProject) {
				srcStyleProject = (IStyleProject)StylesPlugin.getStyleModel().getElementByResource((IProject)obj);
			}
		}
		// Enabled only when a source was resolved and it reports itself available.
		setEnabled(srcStyleProject!=null && srcStyleProject.isAvailable(null));
	}

	@Override
	public void run() {
		if (srcStyleProject == null) {
			return;
		}
		try {
			_run();
		} finally {
			// Cleared in finally, so a second run without a new selection returns at once.
			srcStyleProject = null;
		}
	}

	private void _run() {
		Shell shell = fWorkbenchPage.getWorkbenchWindow().getShell();
		try {
			// The default name is "Copy_Of_" plus the source name, for example "Copy_Of_Blue".
			// InputDialog keeps OK disabled while the validator returns a message.
			InputDialog dialog = new InputDialog(shell, "Clone Style", "Enter a new name:",
					"Copy_Of_" + srcStyleProject.getName(), INPUT_VALIDATOR);
			IProject newProject = null;
			if (dialog.open() == Window.OK) {
				// Trimmed the same way the validator trims, so "  Foo " is checked and created as
				// "Foo". getProject returns only a handle; the project itself is created later.
				newProject = ResourcesPlugin.getWorkspace().getRoot().getProject(StringUtils.defaultIfEmpty(dialog.getValue(), "").trim());
			}
			if (newProject == null) {
				return;
			}
			if (srcStyleProject.isWorkspaceProject()) {
				IProject p = srcStyleProject.getProject();
				if (!p.isSynchronized(IResource.DEPTH_INFINITE)) {
					p.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
			cloneStyleProject(new File(srcStyleProject.getAbsolutePath()), newProject, shell);
			// Makes the workspace see the files that were written directly through java.io during
			// the copy and the css rename.
			newProject.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (Throwable e) {
			// Any failure lands here and is shown in a dialog, including a Throwable rethrown from
			// the operation or a cancellation.
			ExceptionDialog.openException(shell, "Clone Error", "Unable to clone style project", e);
		}
	}

	/**
	 * The override of execute declares no checked exceptions, so any Throwable is stored in tr and
	 * rethrown once dialog.run has returned.
	 */
	private static void cloneStyleProject(final File srcDir, final IProject newProjectHandle, Shell shell) throws Throwable {
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		final IProjectDescription description = StyleProjectCreatorHelper.createStyleProjectDescription(newProjectHandle.getName(), null);
		final Throwable[] tr = new Throwable[1];
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			public void execute(IProgressMonitor monitor) {
				// The 100 units are split as 30 for project creation, 50 for copying and 20 after
				// fix.
				monitor.beginTask("Cloning project", 100);
				try {
					if (monitor.isCanceled()) {
						// This exception is caught by the catch below and stored, so a cancel
						// surfaces to the user as a clone error.
						throw new OperationCanceledException();
					}
					StyleProjectCreatorHelper.createProject(description, newProjectHandle, new SubProgressMonitor(monitor, 30));
					copyProject(newProjectHandle, srcDir, new SubProgressMonitor(monitor, 50));
					// Refreshed before fix so that the IFolder and IFile handles there see the
					// copied files through exists and setContents.
					newProjectHandle.refreshLocal(IResource.DEPTH_INFINITE, null);
					fix(newProjectHandle, srcDir.getName());
					monitor.worked(20);
				} catch (Throwable e) {
					tr[0] = e;
				} finally {
					monitor.done();
				}
			}
		};
		// The first true forks the operation onto a background thread, and the second shows a
		// cancel button.
		dialog.run(true, true, op);
		if (tr[0] != null) {
			throw tr[0];
		}
	}

	/**
	 * The task size is the number of files plus 20, so 30 source files give 50 units. Each copied
	 * file reports 1, and 10 more are reported at the end.
	 */
	private static final void copyProject(IProject newProjectHandle, File srcDir, IProgressMonitor monitor) throws IOException {
		File destDir = newProjectHandle.getLocation().toFile();
		@SuppressWarnings("unchecked")
		Collection<File> allFiles = FileUtils.listFiles(srcDir, FileFilterUtils.trueFileFilter(), FileFilterUtils.directoryFileFilter());
		int maxValue = (allFiles != null ? allFiles.size() : 0) + 20;
		monitor.beginTask("Copying project", maxValue);
		// Only the Layout.xml at the top of the source may overwrite an existing destination file.
		File layoutXMLFile = new File(srcDir, "Layout.xml");
		try {
			doCopyDirectory(srcDir, destDir, layoutXMLFile, monitor);
			monitor.worked(10);
		} finally {
			monitor.done();
		}
	}

	private static final void doCopyDirectory(File srcDir, File destDir, File layoutXMLFile, IProgressMonitor monitor) throws IOException {
		// Destination names equal source names below the root, so CVS and .svn folders and their
		// contents are not copied.
		if ("CVS".equals(destDir.getName()) || ".svn".equals(destDir.getName())) {
			return;
		}
		if (destDir.exists()) {
			if (!destDir.isDirectory()) {
				throw new IOException("Destination '" + destDir + "' exists but is not a directory");
			}
		} else if (!destDir.mkdirs()) {
			throw new IOException("Destination '" + destDir + "' directory cannot be created");
		}
		if (destDir.canWrite() == false) {
			throw new IOException("Destination '" + destDir + "' cannot be written to");
		}
		// listFiles returns null on an I/O error or when srcDir is not a directory.
		File[] files = srcDir.listFiles();
		if (files == null) {
			throw new IOException("Failed to list contents of " + srcDir);
		}
		for (int i = 0; i < files.length; i++) {
			File copiedFile = new File(destDir, files[i].getName());
			File file = files[i];
			if (file.isDirectory()) {
				doCopyDirectory(file, copiedFile, layoutXMLFile, monitor);
			} else {
				monitor.worked(1);
				// File.equals compares paths, so a Layout.xml in a subdirectory does not count as
				// the override file. Other files that already exist, such as ones made by project
				// creation, are kept.
				doCopyFile(file, copiedFile, file.equals(layoutXMLFile));
			}
		}
	}

	private static final void doCopyFile(File srcFile, File destFile, boolean override) throws IOException {
		if (destFile.exists() && !override) {
			return;
		}
		if (destFile.exists() && destFile.isDirectory()) {
			throw new IOException("Destination '" + destFile + "' exists but is a directory");
		}
		FileInputStream input = new FileInputStream(srcFile);
		try {
			FileOutputStream output = new FileOutputStream(destFile);
			try {
				IOUtils.copy(input, output);
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		// The lengths are compared after both streams are closed, which catches a short copy.
		if (srcFile.length() != destFile.length()) {
			throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
		}
	}

	@SuppressWarnings("unchecked")
	private static final void fix(final IProject newProject, final String srcProjectName) throws CoreException, IOException, DocumentException {
		String prjName = newProject.getName();
		IFile layoutXMLFile = newProject.getFile("Layout.xml");

		// Rename the css folder named after the source project so that it matches the new project name.
		IFolder cssNewFolder = newProject.getFolder(prjName + "/" + "css");
		IFolder cssOldFolder = newProject.getFolder(srcProjectName + "/" + "css");
		if (cssOldFolder.exists()) {
			if (cssNewFolder.exists()) {
				// Any existing target css folder is deleted first, so the rename has a free
				// target.
				cssNewFolder.delete(true, null);
			}
			File cssNewDir = cssNewFolder.getLocation().toFile();
			File cssOldDir = cssOldFolder.getLocation().toFile();
			boolean renamed = cssOldDir.renameTo(cssNewDir);
			if (renamed) {
				FileUtils.deleteDirectory(cssOldDir.getParentFile());
			}
		}
		
		Document layoutDoc = null;
		FileInputStream inStream = null;
		try {
			SAXReader xmlReader = new SAXReader();
			// External entities are never resolved.
			xmlReader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			inStream = new FileInputStream(layoutXMLFile.getLocation().toFile());
			layoutDoc = xmlReader.read(inStream);
		} finally {
			IOUtils.closeQuietly(inStream);
		}

		// With source "Blue", a path "Blue/img/a.png" becomes "Copy_Of_Blue/img/a.png". Paths
		// without the "Blue/" prefix, and missing path attributes read as "", are left as they
		// are.
		String strToReplace = srcProjectName + '/';
		Element elem;
		for (Object node : layoutDoc.selectSingleNode("Layout").selectNodes("LinkedResource")) {
			if (node instanceof Element) {
				elem = (Element) node;
				String path = elem.attributeValue("path", "");
				if (path.startsWith(strToReplace)) {
					path = prjName + '/' + path.substring(strToReplace.length());
					// dom4j's addAttribute replaces the value of an attribute that already exists.
					elem.addAttribute("path", path);
				}
			}
		}
		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		// Characters above 127 are written as character references, so the output is pure ASCII.
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(layoutDoc);
		xmlWriter.flush();
		xmlWriter.close();
		// The text is ASCII only, so the default-charset bytes from toInputStream match the UTF-8
		// declaration. FORCE writes even if the file is out of sync.
		layoutXMLFile.setContents(IOUtils.toInputStream(stringWriter.toString()), IFile.FORCE, null);
	}

	/**
	 * Returns an error message, or null when the trimmed name is usable. Names clash with existing
	 * projects ignoring case, so "blue" is rejected when "Blue" exists. Names of predefined styles
	 * are rejected as well.
	 */
	private final static IInputValidator INPUT_VALIDATOR = new IInputValidator() {
		public String isValid(String newText) {
			newText = StringUtils.defaultIfEmpty(newText, "").trim();
			if (newText.equals("")) {
				return "Project name must be specified";
			}
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			final IStatus nameStatus = workspace.validateName(newText, IResource.PROJECT);
			if (!nameStatus.isOK()) {
				return nameStatus.getMessage();
			}
			for (IProject prj : workspace.getRoot().getProjects()) {
				if (prj.exists()) {
					String name = prj.getName();
					if (newText.equalsIgnoreCase(name)) {
						return "A project with that name already exists in the workspace.";
					}
				}
			}
			if (StyleProjectCreatorHelper.defaultStyleProjectAlreadyExists(newText)) {
				return "A predefined style with that name already exists.";
			}
			return null;
		}
	};
}
