/*
 * Navigates from a unit to the job that its job attribute references, using the id lookup built by
 * GoToElementByIdRefAction and telling the user when the job cannot be found.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IUnit;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class GoToJobAction extends GoToElementByIdRefAction {

  private static final String ATTR_NAME = "job";
  
  /**
   * Main constructor
   * @param part
   */
  public GoToJobAction(IWorkbenchPart part) {
    super(part, ATTR_NAME);
  }

  /**
   * Main constructor
   * @param part
   * @param element
   */
  public GoToJobAction(IWorkbenchPart part, IMFElement element) {
    super(part, element, ATTR_NAME);
  }

  @Override
  protected boolean isAvailable(IMFElement model) {
    // Only units offer this navigation; any other element leaves the action unavailable.
    return model instanceof IUnit;
  }
  
  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.GoToElementByIdRefAction#notifyTargetElementNotFound(com.cyderex.commons.mf.IMFElement, java.lang.String)
   */
  @Override
  protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
    super.notifyTargetElementNotFound(model, xpath);
    // The base handling runs first, and then an information dialog explains that the job reference
    // is unset or wrong.
    MessageDialog.openInformation(Workbenches.getActiveShell(),
        "Missing Job",
        "The job is undefined or not correctly set");
  }

  @Override
  protected String computeTargetXPath(IMFElement model) {
    // Non-units get no target path even if they carry a job attribute.
    if(! (model instanceof IUnit)) return null;
    return super.computeTargetXPath(model);
  }
}
