/*
 * Enables attribute creation when the selection resolves to an entity or to one of its attributes.
 * On run it builds an AddAttributeCommand for the owning entity, binds it to the editor and
 * executes it on the part's GEF command stack.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.ui.commands.AddAttributeCommand;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding attributes to Entity.
 */
public class AddAttributeAction extends LazySelectionAction {

  /**
   * Instantiates a new action.
   * 
   * @param editor
   *        the owning editor
   */
  public AddAttributeAction(final IWorkbenchPart editor) {
    super(editor);
  }

  @Override
  protected final boolean calculateEnabled() {
    // The true flag is passed the same way in run, so both methods resolve the selection to the
    // same model element.
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    if (e instanceof IEntity || e instanceof IAttribute) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    final IMFElement e = SelectionHelper.getModelElement(getSelection(), true);
    IEntity entity = null;
    if (e instanceof IEntity) {
      entity = (IEntity) e;
    } else {
      // Reaching here means the selection passed calculateEnabled as an attribute, so its parent
      // element is cast to the owning entity that receives the new attribute.
      entity = (IEntity) e.getParentElement();
    }
    if (entity != null) {
      final AddAttributeCommand cmd = new AddAttributeCommand(entity);
      // The cast requires the workbench part to be an MFGraphEditor.
      cmd.setEditor((MFGraphEditor) getWorkbenchPart());
      getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
    }
  }
}
