/*
 * Join-with-connection action for WebML graph editors. It passes the editor, connection action
 * class and sorting flag unchanged to the superclass, and supplies the shared WebML label provider
 * to name elements.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.actions.AbstractJoinWithConnectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class AbstractWebMLJoinWithRelationshipAction extends AbstractJoinWithConnectionAction {

  public AbstractWebMLJoinWithRelationshipAction (
      MFGraphEditor graphEditor,
      Class<? extends AbstractConnectionAction> connectionActionClass,
      boolean needSorting) {
    super(graphEditor, connectionActionClass, needSorting);
  }

  protected final AbstractMFElementLabelProvider getElementLabelProvider() {
    return WebMLElementLabelProvider.INSTANCE;
  }

}
