/*
 * Decides which selected elements the page layout section applies to, by element type and by the
 * local name of the parent's qualified name.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;

public class PageLayoutPropertySectionFilter extends WebMLBulkPropertySectionFilter
{
  /* Accepts only pages that are not nested in an Alternative or another Page. */
  @Override
  public boolean evaluateModel(IMFElement element)
  {
    if ((element instanceof IPage)) {
      IPage page = (IPage)element;
      IMFElement parentElement = page.getParentElement();
      if (parentElement == null)
      {
        // Pages with no parent are rejected as well.
        return false;
      }
      String parentElementName = parentElement.getQName().getName();
      // The match is exact and case-sensitive; any other parent name accepts the page.
      if ((parentElementName.equals("Alternative")) || 
        (parentElementName.equals("Page"))) {
        return false;
      }
      return true;
    }
    return false;
  }
}
