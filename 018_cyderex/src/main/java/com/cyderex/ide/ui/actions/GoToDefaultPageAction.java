/*
 * Resolves a model element's defaultPage attribute by id to the page that the inherited
 * go-to-default action should open.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.ui.IWorkbenchPart;

/**
 * This Action is used to see the default page's editor
 *
 */
public class GoToDefaultPageAction extends AbstractGoToDefaultElementAction {

  /**
   * Main constructor
   * @param part
   */
  public GoToDefaultPageAction(IWorkbenchPart part) {
    super(part);
  }

  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.AbstractGoToDefaultElementAction#getDefaultElement(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected final IWebMLElement getDefaultElement(IMFElement model) {
    // Returns null when the model is null or has no root, or when the referenced element is absent
    // or is not a page.
    if(model != null && model.getRootElement() != null) {
      String idRef = model.valueOf("@defaultPage");
      IMFElement refElem = model.getElementById(idRef);
      if(refElem instanceof IPage) return (IWebMLElement)refElem;
    }
    return null;
  }
}
