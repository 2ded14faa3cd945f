/*
 * Starts the connection tool named "Generalization". Whether a source can start a generalization,
 * and whether two elements can be joined, are both decided by AddGeneralizationCommand.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.AbstractConnectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.commands.AddGeneralizationCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class AddGeneralizationAction.
 */
public class AddGeneralizationAction extends AbstractConnectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddGeneralizationAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    // The selected element is enabled as a source only if AddGeneralizationCommand.canStart
    // accepts it.
    return AddGeneralizationCommand.canStart(SelectionHelper.getModelElement(getSelection(), true));
  }

  @Override
  public void run() {
    // run does not build a command itself; it activates the inherited connection tool.
    runTool();
  }

  @Override
  protected String getToolName() {
    return "Generalization";
  }

  /**
   * Joining is decided by canConnect alone. Unlike the link actions, canStart is not checked again
   * here.
   */
  public boolean canJoin(final IMFElement source, final IMFElement target) {
    return AddGeneralizationCommand.canConnect(source, target);
  }
}
