/*
 * Check-box action that turns diagram tooltips on or off by storing gr:showTooltip on the root
 * model element. init seeds the check mark from the model and listens to the command stack, so
 * undo or redo of the change updates the mark. run issues an undoable SetAttributeCommand through
 * the multi-editor's stack only when the check mark and the stored value disagree. dispose
 * detaches the listener.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.EventObject;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.ui.IWorkbenchPart;

public class ShowToolTipAction extends MFWorkbenchPartAction implements
    CommandStackListener {

  private static final String ATTR_NAME = "gr:showTooltip";

	public ShowToolTipAction(IWorkbenchPart part) {
		super(part, AS_CHECK_BOX);
	}
	
  /**
   * Call once after construction, before the action is used; dispose relies on this registration.
   */
  public void init() {
    setChecked(isShowFlag());
    getCommandStack().addCommandStackListener(this);
  }

	public void run() {
	  // A match means the model already holds the wanted value, for example after a stack refresh
	  // set the check mark.
	  if (isShowFlag() == isChecked()) {
	    return;
	  } 
		RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart().getAdapter(EditPart.class);
		IMFRootElement rootElement = ((IMFElement) rootEditPart.getContents().getModel()).getRootElement();
		GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
    MFMultiEditor multiProjectEditor=getWorkbenchPart().getAdapter(MFMultiEditor.class);
	  // The new value comes from the check mark, so unchecking writes "false".
	  SetAttributeCommand cmd = new SetAttributeCommand(rootElement, ATTR_NAME, Boolean.toString(isChecked()), rootElement.getModelId(), viewer);
	  // The label names the command in the undo and redo menus.
	  cmd.setLabel((isChecked() ? "Enable" : "Disable") + " Tooltips");
		cmd.setShowBusyIndicator(true);
    cmd.setEditor(multiProjectEditor.getEditor(rootElement));
		//Execute the CMD trough the editor commandStack.
		((CommandStack) multiProjectEditor.getAdapter(CommandStack.class)).execute(cmd);
	}

	  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
   */
  protected boolean calculateEnabled() {
    return true;
  }
  
  private boolean isShowFlag() {
    MFMultiEditor multiEditor = getWorkbenchPart().getAdapter(
        MFMultiEditor.class);
    IMFRootElement rootElem = multiEditor.getInputModel();
    // Any value other than the exact string "true" counts as disabled.
    return rootElem.valueOf("@" + ATTR_NAME).equals("true");
  }

  @Override
  public void commandStackChanged(EventObject event) {
    setChecked(isShowFlag());
  }

  @Override
  public void dispose() {
    super.dispose();
    getCommandStack().removeCommandStackListener(this);
  }

}
