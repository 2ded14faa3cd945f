package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Navigate to an element using an IdRef
 *
 */
public class GoToElementByIdRefAction extends WebMLGoToWebModelElementAction {
  /**
   * Name of the attribute that holds the target id. Both constructors check that it is never
   * blank.
   */
  private final String attributeName;

  /**
   * Main constructor
   * @param part
   * @param attributeName the name of the attribute that contains the reference
   */
  public GoToElementByIdRefAction(IWorkbenchPart part, String attributeName) {
    super(part);
    this.attributeName = attributeName;
    // Fails at once on a blank name, so computeTargetXPath never reads an attribute named only
    // "@".
    Assert.isTrue(StringUtils.isNotBlank(attributeName));
  }

  /**
   * Main constructor
   * @param part
   * @param element the reference element
   * @param attributeName the name of the attribute that contains the reference
   */
  public GoToElementByIdRefAction(IWorkbenchPart part, IMFElement element,
      String attributeName) {
    super(part, element);
    this.attributeName = attributeName;
    Assert.isTrue(StringUtils.isNotBlank(attributeName));
  }

  /* (non-Javadoc)
   * @see com.cyderex.ide.ui.actions.WebMLGoToWebModelElementAction#computeTargetXPath(com.cyderex.commons.mf.IMFElement)
   */
  @Override
  protected String computeTargetXPath(IMFElement model) {
    if (model == null)
      return null;
    String id = model.valueOf("@" + attributeName);
    if (StringUtils.isBlank(id))
      return null;
    // The id is inserted as it is. For example, an attribute value "j5" gives id('j5').
    return "id('" + id + "')";
  }

}
