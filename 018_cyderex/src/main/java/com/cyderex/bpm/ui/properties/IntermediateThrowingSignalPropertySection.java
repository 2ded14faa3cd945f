/*
 * Builds and refreshes the property sheet section for an intermediate throwing signal node.
 * createControls stacks id, code, name, instance name, signal reference, input parameter coupling,
 * rollback policy and show-comment items in one grid, all sharing a count of three extra editor
 * links. refresh then loads the selected model into each item. Two items depend on other values:
 * input coupling is enabled only once a signal is set, and rollback policy is shown together with
 * a value resolved from the parent element. createControls must run before refresh, which
 * dereferences every item field.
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

public class IntermediateThrowingSignalPropertySection extends
		AbstractBPMNodePropertySection {

	/**
	 * Id property item
	 */
	private IdPropertyItem idItem;
	/**
	 * Code property item
	 */
	private TextFieldPropertyItem codeItem;
	/**
	 * Name property item
	 */
	private TextFieldPropertyItem nameItem;
	/**
	 * Instance name property item
	 */
	private InstanceNamePropertyItem instanceNameItem;
	/**
	 * Signal property item
	 */
	private SignalRefPropertyItem signalItem;
	/**
	 * Parameter coupling property item
	 */
	private ParametersCouplingPropertyItem inputCouplingItem;
	/**
	 * Rollback policy property item
	 */
	private ComboPropertyItem rollbackPolicyItem;

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.properties.MFPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		final int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code",
				false, externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name",
				false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(
				externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// The default instance name is the literal template text shown.
		instanceNameItem.setDefaultValue("${activityName}");

		signalItem = new SignalRefPropertyItem("signal", "Signal",
				externalEditorsCount);
		signalItem.createControls(gridComposite, this);

		inputCouplingItem = new ParametersCouplingPropertyItem(
				ParameterClipboardHandler.Type.INPUT, "Input Coupling", externalEditorsCount);
		inputCouplingItem.createControls(gridComposite, this);

		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		// The choices come from value and label arrays declared outside this class, and the three
		// trailing empty strings are passed to setItems as given.
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES,
				ROLLBACK_POLICY_LABELS, "", "", "");

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> allReferenced, IMFElement model,
			IMFElement rootDocument, boolean isEditable, IMFRootElement dummy, IProject[] dummy2) {

		super.refresh(allReferenced, model, null);
		idItem.refresh(allReferenced, model, rootDocument, null);
		codeItem.refresh(allReferenced, model, rootDocument, null);
		nameItem.refresh(allReferenced, model, rootDocument, null);
		instanceNameItem.refresh(allReferenced, model, rootDocument,
				null);

		// This is re-applied on every refresh, so the instance name tracks the current node's
		// editability.
		instanceNameItem.setEnabled(isEditable);

		signalItem.refresh(allReferenced, model, rootDocument, null);

		inputCouplingItem.refresh(allReferenced, model, rootDocument,
				null);
		// Input coupling is enabled only when the model's signal attribute holds non-blank text;
		// for example, a missing, empty or all-space @signal disables it.
		inputCouplingItem.setEnabled(!StringUtils.isBlank(model
				.valueOf("@signal")));

		// The policy is looked up on the parent element, not this node, with "" as the fallback.
		// setText then receives this node's own @rollbackPolicy, that parent-derived value and the
		// fixed text "None".
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(
				model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"),
				rollbackPolicy, "None");

		// Only the non-editable direction is applied here. Code, name, signal, input coupling and
		// rollback policy are locked when the node cannot be edited.
		if (!isEditable) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			signalItem.setEditable(false);
			inputCouplingItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}
}
