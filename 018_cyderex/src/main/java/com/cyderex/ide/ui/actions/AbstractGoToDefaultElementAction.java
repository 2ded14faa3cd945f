/*
 * Go-to action whose target is a default element that the subclass picks for the model;
 * computeTargetXPath returns that element's XPath, or null when the subclass gives none.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractGoToDefaultElementAction extends
    WebMLGoToWebModelElementAction {

  public AbstractGoToDefaultElementAction(IWorkbenchPart part) {
    super(part);
  }

  protected abstract IWebMLElement getDefaultElement(IMFElement element);

  protected final String computeTargetXPath(IMFElement model) {
    IMFElement defaultElement = getDefaultElement(model);
    return defaultElement != null ? defaultElement.getXPath() : null;
  }
}
