/*
 * Builds the page layout tab: a style item, seven element-layout items for PAGE, GRID, FRAME,
 * CELL, ATTRIBUTE, FIELD and LINK, style-page items for ERROR and LOGIN, a layout-unit
 * configuration item, a linked-resources item and a split-subpages boolean. All but the last come
 * from helper methods of AbstractLayoutPropertySection, and only the last is kept in a field here.
 * refresh overrides a variant that takes a LayoutUtils helper and touches only that boolean item.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.generator.helpers.LayoutUtils;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutPropertySection extends AbstractLayoutPropertySection
{
  private NewBooleanPropertyItem splitSubPagesItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite container = getWidgetHelper().createMainGridComposite(parent);
    // Every item in this section is created with the count 3.
    int externalEditorsCount = 3;
    createStylePropertyItem(container, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.PAGE, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.GRID, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.FRAME, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.CELL, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.ATTRIBUTE, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.FIELD, externalEditorsCount);
    createElementLayoutPropertyItem(container, IElementLayout.Type.LINK, externalEditorsCount);
    createStylePagePropertyItem(container, IStylePage.Type.ERROR, externalEditorsCount);
    createStylePagePropertyItem(container, IStylePage.Type.LOGIN, externalEditorsCount);
    createLayoutUnitConfigurationPropertyItem(container, externalEditorsCount);
    createLinkedResourcesPropertyItem(container, externalEditorsCount);
    // Created last, after the inherited helper calls; its attribute name carries the layout:
    // prefix.
    this.splitSubPagesItem = new NewBooleanPropertyItem("layout:splitSubPages", "Split Subpages", externalEditorsCount);
    this.splitSubPagesItem.createControls(container, this);
  }

  @Override
  protected void refresh(List<IMFElement> elements, IMFElement element, IMFElement commonParent, boolean isEditableProject, LayoutUtils layoutHelper)
  {
    this.splitSubPagesItem.refresh(elements, element, commonParent, null);
    // The item is enabled on every refresh, even for an empty selection; only a read-only project
    // then locks it. layoutHelper is not used here.
    this.splitSubPagesItem.setEnabled(true);
    if (!isEditableProject) {
      this.splitSubPagesItem.setEditable(false);
    }
  }
}
