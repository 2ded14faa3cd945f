/*
 * Offers one boolean item, bound to the ajaxEnabled attribute and labelled Enable AJAX, for the
 * selected pages. createControls builds it with an external-editor count of 0. refresh loads the
 * selection into it and makes it non-editable when the project is read-only.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PageAJAXPropertySection extends AbstractWebMLPropertySection
  implements IBulkSection
{
  private NewBooleanPropertyItem enabledItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite container = getWidgetHelper().createMainGridComposite(parent);
    this.enabledItem = new NewBooleanPropertyItem("ajaxEnabled", "Enable AJAX", 0);
    this.enabledItem.createControls(container, this);
  }

  protected void refresh(List<IMFElement> elements, IMFElement element, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    // The item is refreshed first and locked second, the same order as the other sections in this
    // package.
    this.enabledItem.refresh(elements, element, commonParent, null);
    if (!isEditableProject)
      this.enabledItem.setEditable(false);
  }
}
