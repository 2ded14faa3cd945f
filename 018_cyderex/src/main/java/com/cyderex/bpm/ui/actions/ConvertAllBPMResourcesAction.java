/*
 * Upgrades every BPM resource in the workspace in one pass. It finds all "*.bpm" diagrams and
 * "Roles.xml" files in every project, parses the diagrams into dom4j documents and saves open
 * editors holding unsaved changes to those files. After confirmation, it schedules a workspace job
 * that renames each roles file to "Roles.rl" and rewrites the converted diagrams. The busy-cursor
 * scan fills the diagrams, roleFiles and dirtyFiles collections, which the dialogs and the job
 * later read.
 */
package com.cyderex.bpm.ui.actions;

import com.cyderex.bpm.model.MultipleBPMModelConverter;
import com.cyderex.bpm.ui.editors.BPMProjectEditorWriterFilter;
import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.DirtyEditorsHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ConvertAllBPMResourcesAction extends Action implements
		IWorkbenchWindowActionDelegate {

	/**
	 * Instantiates a new convert all BPM resources action.
	 */
	public ConvertAllBPMResourcesAction() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() {
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(final IWorkbenchWindow window) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void selectionChanged(final IAction action,
			final ISelection selection) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void run(final IAction action) {
		doConvert(false);
	}

	/**
	 * Do convert.
	 * 
	 * @param silent
	 *            the silent
	 */
	public void doConvert(boolean silent) {
		final Shell shell = MFUIPlugin.getActiveWorkbenchShell();

		// Filled inside the busy-cursor runnable and later read by the converter and the job, so
		// these collections must be final locals.
		final Map<IFile, Document> diagrams = new HashMap<IFile, Document>();
		final Set<IFile> roleFiles = new HashSet<IFile>();
		MFFactory factory = MFRegistry.getModelFactory("bpm");
		final List<IFile> dirtyFiles = new ArrayList<IFile>();
		try {
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					IResource[] rootResources = ResourcesPlugin.getWorkspace()
							.getRoot().getProjects();
					FileTextSearchScope searchScope = FileTextSearchScope
							.newSearchScope(rootResources,
									new String[] { "*.bpm" }, true);
					IFile[] files = searchScope.evaluateFilesInScope(null);
					for (IFile file : files) {
						// A file with unsaved edits in an editor is recorded so that editor is
						// saved before anything is converted.
						if (DirtyEditorsHelper.isDirty(file)) {
							dirtyFiles.add(file);
						}
						InputStream input = null;
						try {
							input = file.getContents();
							diagrams.put(file, MFPlugin.createReader().read(
									input));
						} catch (Exception e) {
							String msg = "Unable to read the BPM diagram '"
									+ file + "'";
							ExceptionDialog.openException(shell,
									"Error Occurred", msg, e);
							WRUIStartupPlugin.logException(e, msg, "com.cyderex.bpm.ui");
							// One unreadable diagram clears all diagrams and skips the roles scan,
							// so the emptiness check below ends the whole conversion.
							diagrams.clear();
							return;
						} finally {
							IOUtils.closeQuietly(input);
						}
					}
					searchScope = FileTextSearchScope.newSearchScope(
							rootResources, new String[] { "Roles.xml" }, true);
					files = searchScope.evaluateFilesInScope(null);
					for (IFile file : files) {
						if (DirtyEditorsHelper.isDirty(file)) {
							dirtyFiles.add(file);
						}
						roleFiles.add(file);
					}
				}
			});
			// Also reached when the workspace holds no BPM resources at all; no message is shown
			// in that case.
			if (diagrams.isEmpty() && roleFiles.isEmpty()) {
				return;
			}
			DirtyEditorsHelper.saveDirtyEditors(dirtyFiles);
			final MultipleBPMModelConverter converter = new MultipleBPMModelConverter(
					diagrams, factory);
			// The converter counts only diagrams that need converting, so workspaces whose
			// diagrams are all current and that have no roles files report nothing to convert.
			if (converter.getDiagramsToConvert() == 0 && roleFiles.isEmpty()) {
				if (!silent) {
					MessageDialog.openInformation(shell, "BPM Conversion",
							"No BPM resources to convert found.");
				}
				return;
			}
			if (!silent) {
				String msg = "";
				// With 3 diagrams and 2 roles files, the message has two "Found ..." lines
				// followed by "Continue?". Cancelling returns before any file changes.
				if (converter.getDiagramsToConvert() > 0) {
					msg += "Found " + converter.getDiagramsToConvert()
							+ " BPM diagram(s) that must be converted to the version '"
							+ converter.getLastVersion() + "'\n";
				}
				if (!roleFiles.isEmpty()) {
					msg += "Found " + roleFiles.size()
							+ " roles file(s) that must be renamed to '"
							+ "Roles.rl" + "'\n";
				}
				msg += "\nContinue?";
				if (!MessageDialog.openConfirm(shell,
						"Confirm BPM Resources Conversion", msg)) {
					return;
				}
			}

			WorkspaceJob convertJob = new WorkspaceJob(
					"CydeRexBPMResourcesConverterJob") {

				public IStatus runInWorkspace(IProgressMonitor monitor)
						throws CoreException {
					try {
						// The 105 units split as 5 for renaming roles files, 40 for converting and
						// 60 for saving.
						monitor.beginTask("Converting BPM Resources", 105);

						if (!roleFiles.isEmpty()) {
							monitor.setTaskName("Converting Roles files");
							for (IFile file : roleFiles) {
								// A relative destination path resolves against the file's parent
								// folder, so each file is renamed in place.
								file.move(new Path("Roles.rl"), true, monitor);
							}
						}
						monitor.worked(5);

						if (!diagrams.isEmpty()) {
							Map<IFile, Document> convertedDiagrams = converter.convertAll();
							monitor.worked(40);

							monitor.setTaskName("Saving BPM Diagrams");
							IProgressMonitor saveMonitor = new SubProgressMonitor(
									monitor, 60);
							for (Iterator<IFile> iterator = convertedDiagrams.keySet()
									.iterator(); iterator.hasNext();) {
								IFile file = iterator.next();
								Document doc = convertedDiagrams.get(file);
								ByteArrayOutputStream outStream = new ByteArrayOutputStream();
								OutputFormat outFormat = OutputFormat
										.createPrettyPrint();
								outFormat.setEncoding("UTF-8");
								FilteredXMLWriter xmlWriter = new FilteredXMLWriter(
										outStream, outFormat,
										BPMProjectEditorWriterFilter.INSTANCE);
								// Characters above 127 are written as XML character references, so
								// the saved bytes stay ASCII under the UTF-8 declaration.
								xmlWriter.setMaximumAllowedCharacter(127);
								xmlWriter.write(doc);
								xmlWriter.flush();
								xmlWriter.close();
								// Existing files are overwritten with local history kept; a
								// converted document for a file that does not exist is created
								// instead.
								if (file.exists()) {
									file.setContents(new ByteArrayInputStream(
											outStream.toByteArray()), true,
											true, null);
								} else {
									file.create(new ByteArrayInputStream(
											outStream.toByteArray()), true, null);
								}
								outStream.close();
								saveMonitor.worked(1);
							}
						}
					} catch (Exception e) {
						// A failure stops at the current file, and files already moved or saved
						// stay changed; the error goes back as a CoreException.
						throw new CoreException(new Status(IStatus.ERROR,
								"com.cyderex.bpm.ui",
								("Unable to convert BPM resources: " + e
										.getMessage())));
					}
					return new Status(IStatus.OK, "com.cyderex.bpm.ui",
							IStatus.OK, "", null);
				}
			};
			// Marks the job as user-initiated so its progress is shown. doConvert returns right
			// after scheduling, before the job runs.
			convertJob.setUser(true);
			convertJob.schedule();
		} catch (Throwable e) {
			String msg = "Unable to convert BPM resources";
			ExceptionDialog.openException(shell, "Error Occurred", msg, e);
			WRUIStartupPlugin.logException(e, msg, "com.cyderex.bpm.ui");
		}
	}
}
