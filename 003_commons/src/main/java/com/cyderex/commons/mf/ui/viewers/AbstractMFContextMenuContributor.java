/*
 * Adds to the context menu contributor the workbench part as an MFGraphEditor; construction fails
 * with a NullPointerException on null, and with a ClassCastException for any other part type.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

import javax.annotation.Nonnull;

import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractMFContextMenuContributor extends AbstractContextMenuContributor {
  protected final MFGraphEditor graphEditor;

  public AbstractMFContextMenuContributor(@Nonnull IWorkbenchPart graphEditor) {
    super(graphEditor);
    this.graphEditor = (MFGraphEditor) Preconditions.checkNotNull(graphEditor);
  }
}
