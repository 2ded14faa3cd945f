/*
 * Edits how a package is drawn: a custom colour backed by PackageColorsManager's default instance,
 * a flag stored under gr:colorOnlyOnEntity and, only when AlphaFigureManager.ENABLED_F2987 is true
 * at creation time, a hide-container item. Because that third item may never be built, refresh
 * checks it for null at each use. refresh first loads the selection into every item, then sets
 * each item's enabled state, and last drops editability for read-only projects.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.properties.CustomColorPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.figures.PackageColorsManager;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class PackageAppearancePropertySection extends AbstractWebMLPropertySection
  implements IBulkSection
{
  private CustomColorPropertyItem colorItem;
  private NewBooleanPropertyItem onlyForEntityItem;
  private HideContainerPropertyItem showItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite container = getWidgetHelper().createMainGridComposite(parent);
    // All items in this section share the count 2.
    int externalEditorsCount = 2;
    this.colorItem = new CustomColorPropertyItem(PackageColorsManager.getDefault(), externalEditorsCount);
    this.colorItem.createControls(container, this);
    this.onlyForEntityItem = new NewBooleanPropertyItem("gr:colorOnlyOnEntity", "Apply Color to Entities",
      externalEditorsCount);
    this.onlyForEntityItem.createControls(container, this);
    // If the flag is false, showItem stays null for the life of the section.
    if (AlphaFigureManager.ENABLED_F2987) {
      this.showItem = new HideContainerPropertyItem(externalEditorsCount);
      this.showItem.createControls(container, this);
    }
  }

  protected void refresh(List<IMFElement> elements, IMFElement element, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    this.colorItem.refresh(elements, element, commonParent, null);
    // The colour is enabled only when there is a focus element; with a null element it is still
    // refreshed but disabled.
    this.colorItem.setEnabled(element != null);
    this.onlyForEntityItem.refresh(elements, element, commonParent, null);
    this.onlyForEntityItem.setEnabled(true);
    if (this.showItem != null) {
      this.showItem.refresh(elements, element, commonParent, null);
      // Enablement is delegated to HideContainerPropertyItem.computeEnableState, using the same
      // selection arguments that refresh received.
      this.showItem.setEnabled(HideContainerPropertyItem.computeEnableState(elements, element, commonParent));
    }
    // Locking runs after the setEnabled calls above, so in a read-only project every item that was
    // built ends up non-editable, whatever its enabled state.
    if (!isEditableProject) {
      this.colorItem.setEditable(false);
      this.onlyForEntityItem.setEditable(false);
      if (this.showItem != null)
        this.showItem.setEditable(false); 
    } 
  }
}
