/*
 * Starts the connection tool named "KO Link". Enablement checks whether the selected element can
 * start a KO link, and canJoin lets AddKOLinkCommand approve both the source and the source–target
 * pair.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.commands.AddKOLinkCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddKOLinkAction.
 */
public class AddKOLinkAction extends AbstractConnectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddKOLinkAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    return AddKOLinkCommand.canStart(SelectionHelper.getModelElement(getSelection(), true));
  }

  @Override
  public void run() {
    runTool();
  }

  @Override
  protected String getToolName() {
    return "KO Link";
  }

  public boolean canJoin(final IMFElement source, final IMFElement target) {
    // Both checks must pass. For example, a source that canStart rejects cannot be joined,
    // whatever the target is.
    if (AddKOLinkCommand.canStart(source) && AddKOLinkCommand.canComplete(source, target)) {
      return true;
    }
    return false;
  }
}
