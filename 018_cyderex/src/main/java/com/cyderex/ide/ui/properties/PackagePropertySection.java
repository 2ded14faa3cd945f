/*
 * Shows a package's id and its name, the name as a text field bound to the name attribute. Unlike
 * the sibling sections it does not declare IBulkSection, and its getCommand override returns a
 * command only for a single non-null model. createControls must run before refresh, which uses
 * both item fields.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class PackagePropertySection extends AbstractWebMLPropertySection
{
  private IdPropertyItem idItem;
  private TextFieldPropertyItem nameItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite container = getWidgetHelper().createMainGridComposite(parent);
    int externalEditorsCount = 0;
    this.idItem = new IdPropertyItem(externalEditorsCount);
    this.idItem.createControls(container, this);
    this.nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    this.nameItem.createControls(container, this);
  }

  protected void refresh(List<IMFElement> elements, IMFElement element, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    this.idItem.refresh(elements, element, commonParent, null);
    this.nameItem.refresh(elements, element, commonParent, null);
    // In a read-only project both items, the id included, are set read-only; setReadOnly is used
    // here rather than the setEditable calls the boolean items get elsewhere.
    if (!isEditableProject) {
      this.idItem.setReadOnly(true);
      this.nameItem.setReadOnly(true);
    }
  }

  /* Commands are only produced for a single selected element. */
  @Override
  public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel)
  {
    // A null model or a multi-element edit both yield null. For example, a set model with
    // isSingleModel true returns the superclass's result, while isSingleModel false returns null.
    // The flag is not passed on: the three-argument getCommand builds the command.
    if ((model != null) && (isSingleModel)) {
      return super.getCommand(propertyId, model, value);
    }
    return null;
  }
}
