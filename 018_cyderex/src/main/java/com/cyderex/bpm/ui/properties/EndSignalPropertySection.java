/*
 * Builds and refreshes the property panel for an end signal node. createControls lays out id,
 * code, name, instance name, signal reference, input coupling and a rollback policy combo in one
 * grid, and refresh pushes the selected element into each of them. createControls must run first.
 * The input coupling item follows the signal: it is enabled only while the element carries a
 * non-blank signal attribute. The rollback combo combines the element's own value with one that
 * BPMHelper resolves from the parent element.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.ParametersCouplingPropertyItem;
import com.cyderex.bpm.ui.properties.items.SignalRefPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class EndSignalPropertySection extends AbstractBPMNodePropertySection {
  private IdPropertyItem                  idItem;
  private TextFieldPropertyItem           codeItem;
  private TextFieldPropertyItem           nameItem;
  private InstanceNamePropertyItem        instanceNameItem;
  private SignalRefPropertyItem           signalItem;
  private ParametersCouplingPropertyItem  inputCouplingItem;
  private ComboPropertyItem               rollbackPolicyItem;

  @Override
  public void createControls(Composite aParent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(aParent, aTabbedPropertySheetPage);
    Composite composite = getWidgetHelper().createMainGridComposite(aParent);

    int externalEditorsCount = 3;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(composite, this);
    codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
    codeItem.createControls(composite, this);
    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(composite, this);
    instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
    instanceNameItem.createControls(composite, this);
    instanceNameItem.setDefaultValue("${activityName}");
    // Bound to the "signal" attribute, the same attribute that refresh checks to decide whether
    // input coupling is usable.
    signalItem = new SignalRefPropertyItem("signal", "Signal", externalEditorsCount);
    signalItem.createControls(composite, this);
    inputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.INPUT, "Input Coupling", externalEditorsCount);
    inputCouplingItem.createControls(composite, this);
    
    
    rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
    rollbackPolicyItem.createControls(composite, this);
    rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
    
    
    appendShowCommentItem(composite, externalEditorsCount);
  }

  protected void refresh(List<IMFElement> aModelList, IMFElement aModel, IMFElement aCommonParent, boolean isEditableProject,
      IMFRootElement aRootElement, IProject[] referencedProjects) {
    super.refresh(aModelList, aModel, null);
    idItem.refresh(aModelList, aModel, aCommonParent, null);
    codeItem.refresh(aModelList, aModel, aCommonParent, null);
    nameItem.refresh(aModelList, aModel, aCommonParent, null);
    instanceNameItem.refresh(aModelList, aModel, aCommonParent, null);
    signalItem.refresh(aModelList, aModel, aCommonParent, null);
    inputCouplingItem.refresh(aModelList, aModel, aCommonParent, null);
    // Whitespace counts as empty here. For example, a signal value of "  " or a missing signal
    // disables coupling, while "S1" enables it, and the lock below can still make it non-editable.
    inputCouplingItem.setEnabled(!StringUtils.isBlank(aModel.valueOf("@signal")));
    
    // aModel must be non-null, since its parent is read here. A parent with no value yields "", so
    // setText receives the element's own value, "" and the label "None".
    String rollbackPolicy = BPMHelper.getInheritedAttributeValue(aModel.getParentElement(), "rollbackPolicy", "");
    rollbackPolicyItem.setText(aModel.valueOf("@rollbackPolicy"),
      rollbackPolicy, "None");
    
    // Only code, name, signal, input coupling and rollback policy are locked. Id and instance name
    // are not touched here.
    if(!isEditableProject) {
      codeItem.setReadOnly(true);
      nameItem.setReadOnly(true);
      signalItem.setEditable(false);
      inputCouplingItem.setEditable(false);
      rollbackPolicyItem.setEditable(false);
    }
  }
}
