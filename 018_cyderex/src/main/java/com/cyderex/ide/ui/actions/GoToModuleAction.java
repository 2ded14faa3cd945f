/*
 * Navigates from a unit to the module whose id is in its moduleId attribute. The module itself is
 * opened as the graph editor input, and the user is warned when the target is not a module.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericModule;
import com.cyderex.ide.model.IUnit;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class GoToModuleAction extends WebMLGoToWebModelElementAction {

  /**
   * Main constructor
   * @param part
   */
  public GoToModuleAction(IWorkbenchPart part) {
    super(part);
  }

  /**
   * Main constructor
   * @param part
   * @param element
   */
  public GoToModuleAction(IWorkbenchPart part, IMFElement element) {
    super(part, element);
  }
  
  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction#isAvailable(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected boolean isAvailable(IMFElement model) {
    // A blank or missing moduleId makes the action unavailable, so computeTargetXPath below
    // normally sees a non-blank id.
    if(model instanceof IUnit &&
        ! StringUtils.isBlank(model.valueOf("@moduleId"))) return true;
    return false;
  }

  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction#checkGraphEditorElement(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected boolean checkGraphEditorElement(IMFElement targetElement,
      IMFElement targetView) {
    // A null view, or a target that is not a generic module, shows the missing-module dialog and
    // returns false instead of deferring to the base check.
    if(targetView != null && targetElement instanceof IGenericModule)
      return super.checkGraphEditorElement(targetElement, targetView);
    MessageDialog.openInformation(Workbenches.getActiveShell(),
        "Missing Module",
        "The module is undefined or not correctly set");
    return false;
  }
  
  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction#computeTargetXPath(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected String computeTargetXPath(IMFElement model) {
    if (model == null)
      return null;
    String id = model.valueOf("@moduleId");
    if (StringUtils.isBlank(id))
      return null;
    // For example, moduleId M1 gives the XPath id('M1'), which is resolved by element id.
    return "id('" + id + "')";
  }
  
  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction#getGraphEditorInputPath(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected String getGraphEditorInputPath(IMFElement targetElement,
      IMFElement graphEditorElement) {
    // A module is opened with its own XPath as the editor input; other targets keep the base
    // choice of input path.
    if(targetElement instanceof IGenericModule)
      return targetElement.getXPath();
    else return super.getGraphEditorInputPath(targetElement, graphEditorElement);
  }
}
