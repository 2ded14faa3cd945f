/*
 * A process-wide singleton that records the active multi-editor's location in the workbench
 * navigation history, with a flag that can switch recording off. updateNavigationHistory blocks
 * re-entry with the running flag and exposes the triggering selection through getSelection only
 * while markLocation runs, then clears it again. executePreservingHistory switches recording off
 * while a runnable runs and then puts back the earlier setting. A nested validator checks that
 * every element of a selection is also selected in a content outline.
 */
package com.cyderex.commons.mf.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.contentoutline.ContentOutline;

public final class MFSelectionValidatorManager {

  @Deprecated
  public static interface IMFSelectionValidator {
    boolean isValidSelection(IStructuredSelection selection);
  }

  @Deprecated
  private static class ContentOutlineSelectionValidator implements IMFSelectionValidator {
    private final ContentOutline contentOutline;

    public ContentOutlineSelectionValidator(ContentOutline contentOutline) {
      this.contentOutline = contentOutline;
    }

    /**
     * Returns false for a null selection, otherwise true only when each element is in the
     * outline's current selection. A non-structured outline selection counts as empty, so an empty
     * selection still passes but any non-empty one fails. Example: if the outline selects {a, b},
     * then [a] gives true and [a, c] gives false at c.
     */
    public boolean isValidSelection(IStructuredSelection selection) {
      if (selection == null) return false;
      ISelection sel = this.contentOutline.getSelection();
      Set<?> set = Sets.newHashSet(((sel instanceof IStructuredSelection) ? (IStructuredSelection) sel : StructuredSelection.EMPTY).toList());
      for (Object obj : selection.toArray()) {
        if (!set.contains(obj)) return false;
      }
      return true;
    }
  }

  private static final MFSelectionValidatorManager instance = new MFSelectionValidatorManager();

  /**
   * True only while updateNavigationHistory is inside its try block, so a call that re-enters
   * during marking returns at once.
   */
  private boolean running;
  private boolean enabledNavigationLocationFactory;
  /**
   * Non-null only between the assignment in updateNavigationHistory and its finally block.
   */
  private IStructuredSelection fSelection;

  private MFSelectionValidatorManager() {
    this.running = false;
    setEnabledNavigationLocationFactory(true);
  }

  @Deprecated
  public void setEnabledNavigationLocationFactory(boolean enabledNavigationLocationFactory) {
    this.enabledNavigationLocationFactory = enabledNavigationLocationFactory;
  }

  public boolean isEnabledNavigationLocationFactory() {
    return this.enabledNavigationLocationFactory;
  }

  /**
   * Each call restores the value it saved in the finally block, so nested calls unwind correctly
   * and a runnable that throws still re-enables recording.
   */
  public final void executePreservingHistory(Runnable runnable) {
    final boolean wasEnabled = isEnabledNavigationLocationFactory();
    try {
      setEnabledNavigationLocationFactory(false);
      runnable.run();
    } finally {
      setEnabledNavigationLocationFactory(wasEnabled);
    }
  }

  public static final MFSelectionValidatorManager getDefault() {
    return instance;
  }

  public void updateNavigationHistory(final MFMultiEditor multiEditor, final ISelection selection) {
    // This check sits before the try, so a re-entrant call returns without running the finally
    // block and does not clear the outer call's running flag or selection.
    if (this.running) return;
    try {
      this.fSelection = null;
      this.running = true;
      // Early returns here still pass through finally, which resets fSelection and running.
      if (!(selection instanceof IStructuredSelection)) return;
      if (Workbenches.getActiveEditor() != multiEditor) return;
      // the selection is exposed through getSelection() only while the location is being marked
      this.fSelection = (IStructuredSelection) selection;
      markLocation(multiEditor);
    } finally {
      this.fSelection = null;
      this.running = false;
    }
  }


  public IStructuredSelection getSelection() {
    return this.fSelection;
  }

  /**
   * Does nothing while recording is switched off. Any Throwable raised while reaching or updating
   * the navigation history is logged to the plugin's bundle and is not passed on to the caller.
   */
  public void markLocation(final MFMultiEditor multiEditor) {
    if (!isEnabledNavigationLocationFactory()) return;
    try {
      Workbenches.getActivePage().getNavigationHistory().markLocation(multiEditor);
    } catch (Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }
  }

}
