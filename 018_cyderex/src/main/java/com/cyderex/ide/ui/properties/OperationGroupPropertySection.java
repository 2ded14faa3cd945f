/*
 * Shows and edits four properties of the selected elements: the id, the name, and the boolean
 * attributes transaction and protected. createControls builds all four items in one grid composite
 * and must run before refresh, which reads the fields it sets. refresh loads the current selection
 * into each item, then locks the editable ones when the project cannot be edited.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class OperationGroupPropertySection extends AbstractWebMLPropertySection
  implements IBulkSection
{
  private IdPropertyItem idItem;
  private NamePropertyItem nameItem;
  private NewBooleanPropertyItem transactionItem;
  private NewBooleanPropertyItem protectedItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite container = getWidgetHelper().createMainGridComposite(parent);
    // The same count is passed to every item; it is zero here, while the appearance and layout
    // sections pass 2 and 3.
    int externalEditorsCount = 0;
    this.idItem = new IdPropertyItem(externalEditorsCount);
    this.idItem.createControls(container, this);
    this.nameItem = new NamePropertyItem(externalEditorsCount);
    this.nameItem.createControls(container, this);
    this.transactionItem = new NewBooleanPropertyItem("transaction", "Transaction", externalEditorsCount);
    this.transactionItem.createControls(container, this);
    this.protectedItem = new NewBooleanPropertyItem("protected", "Protected", externalEditorsCount);
    this.protectedItem.createControls(container, this);
  }

  /**
   * Each item gets the whole selection, the focus element and their common parent, with null as
   * the fourth argument. rootElement and referencedProjects are not used here.
   */
  protected void refresh(List<IMFElement> elements, IMFElement element, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    this.idItem.refresh(elements, element, commonParent, null);
    this.nameItem.refresh(elements, element, commonParent, null);
    this.transactionItem.refresh(elements, element, commonParent, null);
    this.protectedItem.refresh(elements, element, commonParent, null);
    // Only the name and the two flags are locked; idItem is refreshed but gets no read-only or
    // editable call. Nothing here unlocks items when the project is editable.
    if (!isEditableProject) {
      this.nameItem.setReadOnly(true);
      this.transactionItem.setEditable(false);
      this.protectedItem.setEditable(false);
    }
  }
}
