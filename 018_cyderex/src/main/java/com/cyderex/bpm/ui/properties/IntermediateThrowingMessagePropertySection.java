/*
 * Builds and refreshes the property panel for a throwing message event: identity fields, the
 * target message reference, input parameter coupling, instance name, two export flags and rollback
 * policy. createControls adds the items in that order to one grid composite, and refresh reloads
 * each one from the selected model element. Rollback policy is filled from the element's own value
 * plus the value inherited from the parent element. When the project is not editable, code and
 * name become read-only, the target message, input coupling and rollback combo become
 * non-editable, and instance name is disabled.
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

public class IntermediateThrowingMessagePropertySection extends
		AbstractBPMNodePropertySection {
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	/**
	 * The field is declared as BPMElementRefPropertyItem, but createControls creates it as a
	 * TargetMessagePropertyItem.
	 */
	private BPMElementRefPropertyItem targetMessageItem;
	private ParametersCouplingPropertyItem inputCouplingItem;
	private InstanceNamePropertyItem instanceNameItem;
	private NewBooleanPropertyItem exportNotes;
	private NewBooleanPropertyItem exportAttachments;
	private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// The same count of 3 is passed to every item and to the comment item.
		int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		targetMessageItem = new TargetMessagePropertyItem(externalEditorsCount);
		targetMessageItem.createControls(gridComposite, this);

		// The coupling item is created for the INPUT type of ParameterClipboardHandler.
		inputCouplingItem = new ParametersCouplingPropertyItem(
				ParameterClipboardHandler.Type.INPUT, "Input Coupling",
				externalEditorsCount);
		inputCouplingItem.createControls(gridComposite, this);
		
		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");		

		// Both export flags are boolean items keyed by the exportNotes and exportAttachments
		// attributes.
		exportNotes = new NewBooleanPropertyItem("exportNotes",
				"Export Notes", externalEditorsCount);
		exportNotes.createControls(gridComposite, this);
		
		exportAttachments = new NewBooleanPropertyItem("exportAttachments",
				"Export Attachments", externalEditorsCount);
		exportAttachments.createControls(gridComposite, this);
		
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The superclass refresh runs before the items are reloaded and gets null as its third
		// argument.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		targetMessageItem.refresh(models, model, commonParent, null);
		inputCouplingItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		exportNotes.refresh(models, model, commonParent, null);
		exportAttachments.refresh(models, model, commonParent, null);

		// Looks up rollbackPolicy through the parent element with "" as the last argument, then
		// shows the element's own value beside it with "None" as the third argument.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			targetMessageItem.setEditable(false);
			inputCouplingItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}
}
