/*
 * Contract for the main page part shown without a graph panel: it builds its controls in a parent,
 * refreshes on change events, disposes, and follows selection changes.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.MFElementChangedEvent;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;

public interface INonGraphEditorMainPagePart {
  
  public void createControl(Composite parent);
  
  public void refresh(MFElementChangedEvent event);
  
  public void dispose();
  
  /**
   * Notifies a selection change in the given graph editor
   */
  public void notifyMultiEditorSelectionChanged(MFGraphEditor graphEditor, ISelection selection);

}
