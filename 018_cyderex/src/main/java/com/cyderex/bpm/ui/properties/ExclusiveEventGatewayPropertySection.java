/*
 * Builds and refreshes the property panel for an exclusive event gateway from id, code, name and
 * instance name items plus a comment row. createControls must run before refresh, since refresh
 * calls each item field it assigns. refresh loads the selected element into every item. Instance
 * name is then enabled exactly when the project is editable, while code and name are only ever
 * made read-only.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ExclusiveEventGatewayPropertySection extends AbstractBPMNodePropertySection {
  private IdPropertyItem            idItem;
  private TextFieldPropertyItem     codeItem;
  private TextFieldPropertyItem     nameItem;
  private InstanceNamePropertyItem  instanceNameItem;

  @Override
  public void createControls(Composite aParent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(aParent, aTabbedPropertySheetPage);
    Composite composite = getWidgetHelper().createMainGridComposite(aParent);

    // All items and the comment row use this count of 1, so the layout matches the end terminate
    // section.
    int externalEditorsCount = 1;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(composite, this);
    codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
    codeItem.createControls(composite, this);
    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(composite, this);
    instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
    instanceNameItem.createControls(composite, this);
    instanceNameItem.setDefaultValue("${activityName}");
    appendShowCommentItem(composite, externalEditorsCount);
  }

  protected void refresh(List<IMFElement> aModelList, IMFElement aModel, IMFElement aCommonParent, boolean isEditableProject,
      IMFRootElement aRootElement, IProject[] referencedProjects) {
    super.refresh(aModelList, aModel, null);
    idItem.refresh(aModelList, aModel, aCommonParent, null);
    codeItem.refresh(aModelList, aModel, aCommonParent, null);
    nameItem.refresh(aModelList, aModel, aCommonParent, null);
    instanceNameItem.refresh(aModelList, aModel, aCommonParent, null);
    // Instance name is re-enabled for editable projects, while the branch below only ever locks
    // code and name.
    instanceNameItem.setEnabled(isEditableProject);
    if(!isEditableProject) {
      codeItem.setReadOnly(true);
      nameItem.setReadOnly(true);
    }
	}
}
