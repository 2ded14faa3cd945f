/*
 * Selection manager for a GEF viewer. It works directly on the list handed to internalInitialize
 * and keeps the rule that the last edit part in it is SELECTED_PRIMARY and the others are
 * SELECTED. Each change goes through the selection_* helpers and ends with fireSelectionChanged.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.SelectionManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * An Mflow viewer selections manager
 */
public class MFSelectionManager extends SelectionManager
{
  /**
   * When true, each change to the selection list is printed to standard output with the viewer and
   * method name.
   */
  public boolean debug = false;

  /**
   * The current selection.
   */
  protected List selection;

  public MFSelectionManager()
  {
    super();
  }

  /**
   * Appends the passed editpart to the end of the selection. Becomes the
   * primary selection.
   * @param editpart
   */
  public void appendSelection(final EditPart editpart)
  {
    // Selecting a part other than the focused one clears the viewer's focus.
    if (editpart != getFocus())
      getViewer().setFocus(null);

    // The current primary is demoted to SELECTED before the new part takes over as primary.
    if (!selection.isEmpty()) {
      final EditPart primary = (EditPart) selection.get((selection.size() - 1));
      primary.setSelected(EditPart.SELECTED);
    }
    
    // Remove-then-add moves an already selected part to the end instead of adding it twice. For
    // example, appending A to [A,B,C] gives [B,C,A], demotes C and makes A primary.
    selection_remove(editpart);
    selection_add(editpart);
    editpart.setSelected(EditPart.SELECTED_PRIMARY);
    fireSelectionChanged();
  }

  /**
   * Removes the given editpart from the selection.  The new primary selection
   * will be the last of the remaining selected items, if any. The given editpart
   * will be unselected and fire selection changed.
   * @param editpart
   */
  public void deselect(final EditPart editpart)
  {
    editpart.setSelected(EditPart.SELECTED_NONE);
    selection_remove(editpart);
        
    // The last remaining part becomes primary. Deselecting C from [A,B,C] makes B primary;
    // deselecting A leaves C primary.
    if (!selection.isEmpty()) {
      final EditPart primary = (EditPart) selection.get((selection.size() - 1));
      primary.setSelected(EditPart.SELECTED_PRIMARY);
    }
    fireSelectionChanged();
  }

  /**
   * @see org.eclipse.gef.SelectionManager#deselectAll()
   */
  public void deselectAll()
  {
    setFocus(null);
    // Every part is unselected before the list is cleared, so none keeps a stale selected state.
    for (int i = 0; i < selection.size(); i++) {
      final EditPart part = (EditPart) selection.get(i);
      part.setSelected(EditPart.SELECTED_NONE);
    }

    selection_clear();

    fireSelectionChanged();
  }
    
  /**
   * @see org.eclipse.gef.SelectionManager#getSelection()
   */
  @Override
  public ISelection getSelection()
  {
    // An empty selection reports the viewer's contents, or an empty selection when there are no
    // contents.
    if (selection.isEmpty() && getViewer().getContents() != null)
      return new StructuredSelection(getViewer().getContents());
    return new StructuredSelection(selection);
  }

  /**
   * Used by the selection manager for internal purposes only.
   * 
   * @see org.eclipse.gef.SelectionManager#internalInitialize(org.eclipse.gef.EditPartViewer,
   *      java.util.List, java.lang.Runnable)
   */
  @Override
  public void internalInitialize(final EditPartViewer viewer, final List newSelection,
                                 final Runnable fireSelectionChange)
  {
    // The given list is stored by reference, so later adds and removes change that same list
    // object.
    selection_set(newSelection);

    super.internalInitialize(viewer, newSelection, fireSelectionChange);
  }

  /**
   * Changes the selection to the given one.
   * @param newSelection
   */
  @Override
  public void setSelection(final ISelection newSelection)
  {
    // Selections that are not structured are ignored, and no event fires.
    if (!(newSelection instanceof IStructuredSelection))
      return;

    final List orderedSelection = ((IStructuredSelection) newSelection).toList();
    // Parts that stay selected are not first set to SELECTED_NONE; only parts missing from the new
    // selection are cleared.
    final Collection hashset = new HashSet(orderedSelection);

    setFocus(null);
    
    for (int i = 0; i < selection.size(); i++) {
      final EditPart part = (EditPart) selection.get(i);
      if (!hashset.contains(part))
        part.setSelected(EditPart.SELECTED_NONE);
    }

    selection_clear();
    // The list is rebuilt in the given order, with only the last part primary. [A,B] makes A
    // SELECTED and B primary; an empty input still fires the change.
    if (!orderedSelection.isEmpty()) {
      final Iterator itr = orderedSelection.iterator();
      while (true) {
        final EditPart part = (EditPart) itr.next();
        selection_add(part);
        if (itr.hasNext())
          part.setSelected(EditPart.SELECTED);
        else {
          part.setSelected(EditPart.SELECTED_PRIMARY);
          break;
        }
      }
    }

    fireSelectionChanged();
  }

  //// DEBUG methods ////////////////////////////////////////////////////////////////////////
  private void selection_clear()
  {
    selection.clear();

    if (debug) {
      // Stack frame 0 is this helper, so its own name is printed, such as selection_clear.
      System.out.println(getViewer() + "." + (new Exception()).getStackTrace()[0].getMethodName());
    }
  }

  private void selection_set(final List newSelection)
  {
    selection = newSelection;

    if (debug) {
      System.out.println(getViewer() + "." + (new Exception()).getStackTrace()[0].getMethodName()
          + "  newSelection:\n" + newSelection);
    }
  }

  private void selection_add(final Object obj)
  {
    selection.add(obj);

    if (debug) {
      System.out.println(getViewer() + "." + (new Exception()).getStackTrace()[0].getMethodName()
          + " obj:\n" + obj);
    }
  }

  private void selection_remove(final Object obj)
  {
    selection.remove(obj);

    if (debug) {
      System.out.println(getViewer() + "." + (new Exception()).getStackTrace()[0].getMethodName()
          + " obj:\n" + obj);
    }
  }

  //// end DEBUG methods ////////////////////////////////////////////////////////////////////////
}
