/*
 * Builds and refreshes the property panel for an end message node. createControls stacks id, code,
 * name, target message, input coupling, instance name, two export flags and a rollback policy
 * combo in one grid composite. refresh then pushes the selected model element into each of these
 * items. createControls has to run first, because refresh dereferences every item field that it
 * assigns. The rollback combo is fed both the element's own attribute and a value that BPMHelper
 * resolves from the parent element, and a non-editable project locks a subset of the items.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.ui.properties.items.BPMElementRefPropertyItem;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.ParametersCouplingPropertyItem;
import com.cyderex.bpm.ui.properties.items.TargetMessagePropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("unused")
public class EndMessagePropertySection extends AbstractBPMNodePropertySection {
  private IdPropertyItem                  idItem;
  private TextFieldPropertyItem           codeItem;
  private TextFieldPropertyItem           nameItem;
  private BPMElementRefPropertyItem       targetMessageItem;
  private ParametersCouplingPropertyItem  inputCouplingItem;
  private InstanceNamePropertyItem        instanceNameItem;
  private NewBooleanPropertyItem          exportNotes;
  private NewBooleanPropertyItem          exportAttachments;
  private ComboPropertyItem               rollbackPolicyItem;

  @Override
  public void createControls(Composite aParent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(aParent, aTabbedPropertySheetPage);
    Composite composite = getWidgetHelper().createMainGridComposite(aParent);

    // The same count goes to every item and to the comment row, so all rows are built alike. The
    // simpler end and gateway sections pass 1 here.
    int externalEditorsCount = 3;
    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(composite, this);
    codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount);
    codeItem.createControls(composite, this);
    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(composite, this);
    // The field is declared with the general element-reference type, so the later refresh and
    // setEditable calls go through that declared type.
    targetMessageItem = new TargetMessagePropertyItem(externalEditorsCount);
    targetMessageItem.createControls(composite, this);
    inputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.INPUT, "Input Coupling", externalEditorsCount);
    inputCouplingItem.createControls(composite, this);
    instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
    instanceNameItem.createControls(composite, this);
    // The instance name falls back to the literal placeholder text "${activityName}", set once the
    // item's controls exist.
    instanceNameItem.setDefaultValue("${activityName}");
    exportNotes = new NewBooleanPropertyItem("exportNotes", "Export Notes", externalEditorsCount);
    exportNotes.createControls(composite, this);
    exportAttachments = new NewBooleanPropertyItem("exportAttachments", "Export Attachments", externalEditorsCount);
    exportAttachments.createControls(composite, this);
    
    rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
    rollbackPolicyItem.createControls(composite, this);
    // The option values and labels come from constants inherited from the base section, and the
    // three trailing arguments are all empty strings.
    rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
    
    appendShowCommentItem(composite, externalEditorsCount);
  }

  protected void refresh(List<IMFElement> aModelList, IMFElement aModel, IMFElement aCommonParent, boolean isEditableProject,
      IMFRootElement aRootElement, IProject[] referencedProjects) {
    // The base refresh gets null in place of aCommonParent, while each item below receives the
    // real common parent.
    super.refresh(aModelList, aModel, null);
    idItem.refresh(aModelList, aModel, aCommonParent, null);
    codeItem.refresh(aModelList, aModel, aCommonParent, null);
    nameItem.refresh(aModelList, aModel, aCommonParent, null);
    targetMessageItem.refresh(aModelList, aModel, aCommonParent, null);
    inputCouplingItem.refresh(aModelList, aModel, aCommonParent, null);
    instanceNameItem.refresh(aModelList, aModel, aCommonParent, null);
    exportNotes.refresh(aModelList, aModel, aCommonParent, null);
    exportAttachments.refresh(aModelList, aModel, aCommonParent, null);
    
    // aModel must be non-null here, since its parent is read directly. If the parent lookup finds
    // nothing, the default "" is used, so setText then gets the element's own value, "" and the
    // label "None".
    String rollbackPolicy = BPMHelper.getInheritedAttributeValue(aModel.getParentElement(), "rollbackPolicy", "");
    rollbackPolicyItem.setText(aModel.valueOf("@rollbackPolicy"),
      rollbackPolicy, "None");

    // The branch only ever locks. When the project is editable, nothing here sets these items
    // back, and id, instance name and the two export flags are never locked.
    if (!isEditableProject) {
      codeItem.setReadOnly(true);
      nameItem.setReadOnly(true);
      targetMessageItem.setEditable(false);
      inputCouplingItem.setEditable(false);
      rollbackPolicyItem.setEditable(false);
    }
  }
}
