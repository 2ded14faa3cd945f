/*
 * Saves open editors with unsaved changes to given files, after the user chooses which ones.
 * getDirtyEditors gathers the dirty editors on those files from every workbench window and page.
 * getEditorsToSave keeps one editor per file and asks through a preselected list dialog, returning
 * null on cancel. doSaveDirtyEditors then saves the chosen editors behind a busy indicator.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchPartLabelProvider;

public class DirtyEditorsHelper {


  /**
   * Returns false only when the user cancels. Success, no dirty editors and any thrown error all
   * give true, and the error is logged only when debugging is enabled.
   */
  public static boolean saveDirtyEditors(List<IFile> files) {
    try {
      return doSaveDirtyEditors(files);
    } catch (Throwable e) {
      if (MFDebugHelper.ENABLED) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
      }
    }
    return true;
  }

  /**
   * Wraps the single file in a list, so it searches exactly as saveDirtyEditors does.
   */
  public static boolean isDirty(IFile file) {
    List<IFile> files = new ArrayList<IFile>();
    files.add(file);
    return  !getDirtyEditors(files).isEmpty();
  }

  protected static boolean doSaveDirtyEditors(List<IFile> files) {
    final List<IEditorPart> dirtyEditors = getDirtyEditors(files);
    final List<IEditorPart> saveEditors = getEditorsToSave(dirtyEditors);
    // null is the cancel signal from the dialog; an empty list instead means there is nothing to
    // save.
    if (saveEditors == null) {
      return false;
    }
    BusyIndicator.showWhile(//
        Displays.getDisplay(), //
        new Runnable() {
          @Override
          public void run() {
            // Only editors the user left selected are saved, with no progress reporting.
            for (Iterator<IEditorPart> iter = dirtyEditors.iterator(); iter.hasNext();) {
              IEditorPart editor = iter.next();
              if (saveEditors.contains(editor)) {
                editor.doSave(new NullProgressMonitor());
              }
            }
          }
        });
    return true;
  }

  private static List<IEditorPart> getDirtyEditors(List<IFile> files) {
    final List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>(0);
    IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
    for (int i = 0; i < windows.length; i++) {
      IWorkbenchPage[] pages = windows[i].getPages();
      for (int j = 0; j < pages.length; j++) {
        IWorkbenchPage page = pages[j];
        IEditorPart[] editors = page.getDirtyEditors();
        for (int k = 0; k < editors.length; k++) {
          IEditorPart editor = editors[k];
          // Editors whose input does not resolve to a workspace file are skipped.
          IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
          if (inputFile != null && files.contains(inputFile)) {
            dirtyEditors.add(editor);
          }
        }
      }
    }
    return dirtyEditors;
  }

  private static List<IEditorPart> getEditorsToSave(List<IEditorPart> dirtyEditors) {
    // With no dirty editors the dialog is not shown at all.
    if (dirtyEditors.isEmpty()) {
      return new ArrayList<IEditorPart>(0);
    }
    List<IEditorPart> saveEditors = new ArrayList<IEditorPart>(0);
    List<IFile> dirtyInputs = new ArrayList<IFile>(0);
    for (Iterator<IEditorPart> iter = dirtyEditors.iterator(); iter.hasNext();) {
      IEditorPart editor = iter.next();
      IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
      // Only the first editor seen for each file is offered and can be saved. For example, two
      // dirty editors on the same file produce one entry, and the second one is never saved.
      if (inputFile != null && !dirtyInputs.contains(inputFile)) {
        dirtyInputs.add(inputFile);
        saveEditors.add(editor);
      }
    }
    AdaptableList input = new AdaptableList(saveEditors);
    ListSelectionDialog dlg = new ListSelectionDialog(Workbenches.getActiveShell(), //
        input, //
        new WorkbenchContentProvider(), //
        new WorkbenchPartLabelProvider(), //
        "Select the resources to save:");
    // Every offered editor starts out selected.
    dlg.setInitialSelections(saveEditors.toArray(new Object[saveEditors.size()]));
    dlg.setTitle("Save Resources");
    int result = dlg.open();
    if (result == Window.CANCEL) {
      return null;
    }
    Object[] resultList = dlg.getResult();
    List<IEditorPart> editorsToSave = new ArrayList<IEditorPart>();
    // The dialog returns elements of the editor list it was given, so each can be cast back to
    // IEditorPart.
    for (Object object : resultList) {
      editorsToSave.add((IEditorPart) object);
    }
    return editorsToSave;
  }

}
