/*
 * Saves dirty workbench editors after asking the user which ones to save, and offers a few editor
 * helpers. saveDirtyEditors drives the save: getDirtyEditors gathers dirty editors from every
 * window and page, filtered by project and predicate. getEditorsToSave then shows a selection
 * dialog on the UI thread, and saveAllEditors saves the chosen editors under a busy cursor,
 * logging any error. A null list from the dialog step means the user cancelled, and that turns
 * into a false result. Other helpers find the multi-page editor for an element's root file, run
 * GEF commands through an element's command stack, nudge Mac dialog shells to a new layout, and
 * close and optionally reopen an editor after asking the user.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.MessageDialogWithDetails;
import com.cyderex.commons.startup.RunningMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchPartLabelProvider;

/**
 * Utility class to check and manage dirty editors.
 */
public final class MFEditorHelper {

	/**
	 * Expected version of the Eclipse platform.
	 */
	public final static String ORG_ECLIPSE_PLATFORM_EXPECTED_VERSION = "4.4.0.v20140925-0400";

	private MFEditorHelper() {
	}

	/*
	 * Gets and presents dirty editors to the user
	 */
	private static final List<IEditorPart> getEditorsToSave (List<IEditorPart> dirtyEditors) {
		// An empty input yields an empty, non-null list, which the caller treats as nothing to
		// save rather than as a cancel.
		if (dirtyEditors.isEmpty())
			return new ArrayList<IEditorPart>(0);

		final List<IEditorPart> saveEditors = new ArrayList<IEditorPart>(0);

		List<IFile> dirtyInputs = new ArrayList<IFile>(0);
		for (Iterator<IEditorPart> iter = dirtyEditors.iterator(); iter.hasNext();) {
			IEditorPart editor = iter.next();
			IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
			// Editors with no workspace file are dropped, and only the first editor for each file
			// is listed. A second dirty editor on the same file is therefore never offered or
			// saved.
			if (inputFile == null || dirtyInputs.contains(inputFile))
				continue;
			dirtyInputs.add(inputFile);
			saveEditors.add(editor);
		}

		final List<IEditorPart> editorsToSave = new ArrayList<IEditorPart>();
		// A one-element array lets the anonymous Runnable report the cancel back. syncExec blocks
		// until run finishes, so the flag is set before it is read below.
		final boolean[] cancellPressed = new boolean[1];	

		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				AdaptableList input = new AdaptableList(saveEditors);
				ListSelectionDialog dlg = new ListSelectionDialog(Workbenches.getActiveShell(), input,
								new WorkbenchContentProvider(), new WorkbenchPartLabelProvider(),
								"Select the &resources to save:"); 
				// Every listed editor starts selected, so pressing OK at once saves them all.
				dlg.setInitialSelections(saveEditors.toArray(new Object[saveEditors.size()]));
				dlg.setTitle("Save Resources");
				// Any close other than OK counts as cancel.
				if (dlg.open() == Window.OK) {
					Object[] resultList = dlg.getResult();
					for (Object object : resultList) {
						editorsToSave.add((IEditorPart)object);
					}							
				} else 
					cancellPressed[0] = true;
			}
		});

		// Null marks a cancel and differs from an empty list, which means OK was pressed with
		// nothing selected.
		if (cancellPressed[0]) 
			return null;
		return editorsToSave;
	}

	/*
	 * Retrieves dirty editors on the basis of the passed input parameters 
	 */
	private static List<IEditorPart> getDirtyEditors (Set<IProject> projects, boolean escludeProjectFlag, Predicate evaluator) {
		List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>(0);
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow[] windows = wb.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];
				IEditorPart[] editors = page.getDirtyEditors();
				for (int k = 0; k < editors.length; k++) {
					IEditorPart editor = editors[k];
					IFile inputFile =  ResourceUtil.getFile(editor.getEditorInput());
					if (inputFile == null)
						continue;
					// A null project set keeps editors from every project.
					if (projects != null && !projects.contains(inputFile.getProject())) 
						continue;
					// When the flag is set, an editor stays only if an evaluator exists and
					// accepts its file. With the flag set and no evaluator, every editor is
					// skipped.
					if (escludeProjectFlag && (evaluator == null || !evaluator.evaluate(inputFile)))
						continue;
					dirtyEditors.add(editor);
				}	
			}
		}
		return dirtyEditors;
	}

	/*
	 * Saves the dirty editors contained in saveEditors.
	 * returns false if saveEditors is null, true otherwise;
	 * errors raised while saving are logged
	 */
	public static boolean saveAllEditors (final List<IEditorPart> dirtyEditors, final List<IEditorPart> saveEditors) {

		// Null is the cancel marker from getEditorsToSave, so nothing is saved and false is
		// returned.
		if (saveEditors == null) 
			return false;
		
		// Holds the first Throwable so it can leave both nested Runnables and be logged after
		// syncExec returns.
		final Throwable[] trs = new Throwable[1];

		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				try {
					BusyIndicator.showWhile(
							Displays.getDisplay(), 
							new Runnable() {
								public void run() {
									try {
										Iterator<IEditorPart> iter = dirtyEditors.iterator();
										while (iter.hasNext()) {
											IEditorPart editor = iter.next();

											// if we don't have to save it, continue with the next
											if (!saveEditors.contains(editor)) {
												// dirtyEditors can hold more editors than the user
												// picked; only editors also in saveEditors are
												// saved.
												continue;
											}
											// Save the editor.
											editor.doSave(new NullProgressMonitor());
										}									
									} catch (Throwable t) {
										trs[0] = t;
									}
								}
							}
					);
					if (trs[0] != null) {
						// Rethrown so it reaches the outer catch, which also catches errors raised
						// by BusyIndicator itself. Both paths end in trs[0].
						throw trs[0];
					}
				} catch (Throwable t) {
					trs[0] = t;
				}
			}
		});

		if (trs[0] != null) {
			Logs.logError(trs[0], trs[0].getLocalizedMessage(), MFUIPlugin.getDefault().getBundle());
		}

		// True even when saving failed; the failure shows up only in the log.
		return true;
	}

	/*
	 * Saves all dirty editors 
	 */
	public static boolean saveDirtyEditors (Set<IProject> projects, boolean escludeProjectFlag, Predicate dirtyEditorEvaluator) {
		List<IEditorPart> dirtyEditors = getDirtyEditors (projects, escludeProjectFlag, dirtyEditorEvaluator);
		// Nothing dirty counts as success without showing a dialog.
		if (dirtyEditors == null || dirtyEditors.isEmpty()) 
			return true;

		List<IEditorPart> editorsToSave = getEditorsToSave(dirtyEditors);
		if (editorsToSave == null)
			return false;
		// OK with an empty selection also counts as success, and nothing is saved.
		if (editorsToSave.isEmpty())
			return true;
		return saveAllEditors (dirtyEditors, editorsToSave);
	}

	/**
	 * Returns the MFMultiEditor opened for the given element
	 * @param element the element whose editor is searched
	 */
	public static @Nullable MFMultiEditor getMFMultiEditorFor (@Nonnull IMFElement element) {
		// Editors are matched on the file of the element's root, so any element in the same tree
		// finds the same editor.
		IFile file = MFPlugin.getDefault().getFile(element.getRootElement());
		if(file == null) {
			return null;
		}
		for(IEditorReference editor : Editors.getEditors()) {
			IFileEditorInput input = null;
			try {
				input = Objects2.as(editor.getEditorInput(), IFileEditorInput.class);
			} catch (PartInitException e) {
				// An editor whose input cannot be restored is skipped.
				continue;
			}
			// if the input is null the current editor must have been closed while 
			// restoring the application
			if(input != null && !file.equals(input.getFile())) {
				continue;
			}
			
			// false asks for the part without restoring it, so an editor that has not been created
			// yet returns null and fails the instanceof test.
			IEditorPart editorPart = editor.getEditor(false);
			if(editorPart instanceof MFMultiEditor) {
				return (MFMultiEditor)editorPart;
			}
		}
		return null;
	}

	/**
	 * Execute a command on the editor in which the given element is shown.
	 */
	public static void executeCommand (IMFElement element, Command command) {
		// Going through the command stack puts the command on that editor's undo history and
		// affects its dirty state.
		MFUIPlugin.getDefault().getEditDomain(element).getCommandStack().execute(command);
	}

	/**
	 * Applies a workaround on Mac OS: the dialog shell is resized once
	 * when it is first activated. The workaround is skipped when the
	 * "Workaround8205" system property is "true".
	 */
	public static void workaroundMacDialogSize (Dialog selDialog) {

		// Setting the system property Workaround8205 to true turns the resize off entirely.
		if ("true".equalsIgnoreCase(System.getProperty("Workaround8205"))) { //$NON-NLS-1$
			return;
		}

		if (!ORG_ECLIPSE_PLATFORM_EXPECTED_VERSION.startsWith("4.4.0") && ORG_ECLIPSE_PLATFORM_EXPECTED_VERSION.startsWith("4.4.1")) { //$NON-NLS-1$
			Logs.logError("TODO: remove this method. See #bug 8205");
			return;
		}

		if (!(SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC)) {
			return;
		}

		// The shell is created first so there is a widget to attach the listener to.
		if (selDialog.getShell() == null) {
			selDialog.create();
		}
		selDialog.getShell().addShellListener(new ShellAdapter() {

			// One-shot flag: only the first activation resizes the shell, and later activations
			// return at once.
			private boolean available = true;

			public void shellActivated(ShellEvent e) {
				if (!this.available) {
					return;
				}
				this.available = false;
				Shell s = ((Control)e.widget).getShell();
				Point size = s.getSize();
				// The shell grows by 20 pixels and is then set back, which forces a new layout
				// while the final size stays the same: 400x300 becomes 400x320 and then 400x300
				// again.
				s.setSize(new Point(size.x, size.y+20));
				s.setSize(size);
			}

		});
	}

	/**
	 * Asks the user whether to reopen the editor
	 */
	public final static boolean reopenEditor (final IEditorPart editor, 
			String title, String message, IPath newEditorFilePath) {
		// Passes no runnable and no details text. Image type 3 is MessageDialog.QUESTION, so the
		// user gets a Yes/No question.
		return reopenEditor(editor, title, message, null, 3, null, newEditorFilePath);
	}

	/**
	 * Asks the user whether to reopen the editor
	 */
	public final static boolean reopenEditor (final IEditorPart editor, 
			String title, String message, Runnable runnable, int dialogImageType, String detailsMsg,
			final IPath newEditorFilePath) {
		if (editor == null) {
			return false;
		}

		final Shell shell = editor.getSite().getShell();

		// In tests mode no dialog is shown; the flag stays true, so the editor is closed and
		// reopened without asking.
		boolean flag = RunningMode.isTestsMode();
		if (!flag) {
			String[] dialogButtonLabels ={IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};
			int defaultIndex = 0;
			// 2 is MessageDialog.INFORMATION. That dialog only informs, so the reopen goes ahead
			// after it closes.
			if (2 == dialogImageType) {
				MessageDialog.openInformation(shell, title, message);
				flag = true;
			} else {
				if (detailsMsg != null) {
					int res = MessageDialogWithDetails.open(shell, title, message, 
							dialogImageType, dialogButtonLabels, defaultIndex, false, true, detailsMsg);
					// Index 0 is the Yes button; any other result, including closing the dialog,
					// declines.
					flag = res == 0 ? true : false;
				} else {
					MessageDialog dialog = new MessageDialog(shell, title, null, message, 
							dialogImageType, 
							dialogButtonLabels,
							defaultIndex);
					flag = dialog.open() == 0 ? true : false;
				}
			}
		} else {
			System.err.println("WARNING: Showing a message dialog  '" + title + "': " + message);
		}
		// The runnable runs synchronously, before the close is queued.
		if (flag) {
			if (runnable != null) {
				runnable.run();
			}
			// asyncExec puts the close after the current event, so the caller still gets true
			// while the editor is open.
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage workbenchPage = editor.getSite().getWorkbenchWindow().getActivePage();
					// The second argument asks to save a dirty editor while closing it, which may
					// prompt the user.
					workbenchPage.closeEditor(editor, true);
					if (newEditorFilePath == null) {
						return;
					}
					try {
						IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(newEditorFilePath);
						// The editor's class name is passed as the editor id, so a new editor
						// opens only if an editor is registered under that id. A PartInitException
						// leaves the old editor closed.
						IDE.openEditor(workbenchPage, file, editor.getClass().getName());
					} catch (PartInitException ex) {
						// the editor is not reopened
					}
				}
			});
			return true;
		}
		return false;
	}

}
