/*
 * Specialises the generic refresh handler for tree viewers, mapping any model object to its
 * EditPart and passing the tree-refresh debug option to the base class.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.mf.MFDebug;

import java.util.Map;

import org.eclipse.gef.EditPart;

public final class MFTreeRefreshHandler extends MFRefreshHandler<Object, EditPart> {

  public MFTreeRefreshHandler(Map<Object, EditPart> editPartRegistry, MFGraphEditor graphEditor) {
    super(editPartRegistry, graphEditor, MFDebug.MF_TREE_REFRESH_HANDLER);
  }

}
