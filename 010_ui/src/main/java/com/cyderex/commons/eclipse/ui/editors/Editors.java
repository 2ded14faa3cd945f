package com.cyderex.commons.eclipse.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Collection of utility methods for editors
 */
public final class Editors {

  private Editors() {
  }


  /**
   * Creates the <code>String</code> identifier of the given
   * <code>IEditorPart</code>
   */
  public static final String getId(final Class<? extends IEditorPart> editorClass) {
    return editorClass.getName();
  }

  /**
   * Returns a <code>List</code> containing all the {@link IEditorReference}s
   * currently opened.
   */
  public static List<IEditorReference> getEditors() {
    List<IEditorReference> editors = new ArrayList<IEditorReference>();
    // Every window and every page is walked, so an editor shown on several pages appears once per
    // page. Editors that were never restored are still included as references.
    for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
      for (final IWorkbenchPage page : window.getPages())
        for (final IEditorReference editor : page.getEditorReferences()) {
          editors.add(editor);
        }
    return editors;
  }

  /**
   * Reopen the editor associated with {@code editorRef} discarding its changes.
   * The new editor will be opened with a different input and the same
   * identifier of the old one.
   * <p>
   * Note that this operation is performed asynchronously.
   * 
   * @param editorRef
   *          the editor to be closed whose work should be lost
   * @param newEditorInput
   *          the new editor input to be used
   */
  public static void reopenDiscardingChanges(final IEditorReference editorRef, final IEditorInput newEditorInput) {
    // Both steps run later on the display thread of the editor's window, so this method returns
    // before the old editor is closed.
    editorRef.getPage().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
      public void run() {
        IWorkbenchPage page = editorRef.getPage();
        // Closing with save set to false drops unsaved changes without a prompt. getEditor(true)
        // restores the part first if it was never instantiated.
        page.closeEditor(editorRef.getEditor(true), false);
        try {
          // The old editor id is reused, so the same editor type opens on the new input. A failure
          // is only logged, which leaves the page without that editor.
          IDE.openEditor(page, newEditorInput, editorRef.getId());
        } catch (PartInitException e) {
          Logs.logError(e, String.format("Unable to reopen editor %s", editorRef.getId()), CommonUIPlugin.getDefault().getBundle());
        }
      }
    });
  }

  /**
   * Save all editors opened on a set of {@link IProject}s
   * 
   * @param projects
   *          the projects on which saving editors
   * @param confirm
   *          whether it must show a confirmation dialog to the user
   */
  public static void saveEditors(Collection<IProject> projects, boolean confirm) {
    // A null or empty project set means there is nothing to save.
    if (projects == null || projects.isEmpty()) {
      return;
    }

    IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
    for (int i = 0; i < windows.length; i++) {
      IWorkbenchPage[] pages = windows[i].getPages();
      for (int j = 0; j < pages.length; j++) {
        IWorkbenchPage page = pages[j];
        // Only dirty editors are visited, so with confirm set the user is asked only about editors
        // with pending changes.
        IEditorPart[] editors = page.getDirtyEditors();
        for (int k = 0; k < editors.length; k++) {
          IEditorPart editor = editors[k];
          // Inputs not backed by a workspace file give null and are skipped.
          IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
          if (inputFile != null && projects.contains(inputFile.getProject())) {
            page.saveEditor(editor, confirm);
          }
        }
      }

    }
  }
}
