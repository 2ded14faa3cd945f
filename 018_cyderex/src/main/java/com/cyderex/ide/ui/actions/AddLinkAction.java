/*
 * Starts the connection tool named "Link". AddLinkCommand decides whether the selection can start
 * a link and whether a given source and target can be joined.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.commands.AddLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddLinkAction.
 */
public class AddLinkAction extends AbstractConnectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddLinkAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    return AddLinkCommand.canStart(SelectionHelper.getModelElement(getSelection(), true));
  }

  @Override
  public void run() {
    runTool();
  }

  @Override
  protected String getToolName() {
    return "Link";
  }

  public boolean canJoin(final IMFElement source, final IMFElement target) {
    // canStart is checked again for the source before canComplete checks the pair, so both the
    // source and the connection must be valid.
    if (AddLinkCommand.canStart(source) && AddLinkCommand.canComplete(source, target)) {
      return true;
    }
    return false;
  }
}
