/*
 * Builds and fills the property sheet for a conditional start node. createControls lays out id,
 * code, name, instance name, polling frequency, expression script and rollback policy items on one
 * grid. refresh then copies the selected model element into each of those items. Every item is
 * stored in a field during createControls and dereferenced in refresh, so createControls must run
 * first or refresh throws NullPointerException. When the project is not editable, the code, name,
 * polling and rollback items are locked and the instance name item is disabled.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class StartConditionalPropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private InstanceNamePropertyItem instanceNameItem;

	private IntegerPropertyItem pollingFrequencyItem;

	private ScriptPropertyItem expression;

	private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// The same count is passed to every item below, including the show-comment item appended
		// at the end. It is 2 here, where most other start sections use 1, so any item added later
		// should receive this same variable.
		int externalEditorsCount = 2;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount); //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// The default is set only after createControls, once the item's controls exist.
		// ${activityName} is passed as literal text.
		instanceNameItem.setDefaultValue("${activityName}");

		pollingFrequencyItem = new IntegerPropertyItem("pollingFrequency",
				"Polling Frequency", false, //$NON-NLS-1$
			externalEditorsCount);

		pollingFrequencyItem.createControls(gridComposite, this);

		expression = new ScriptPropertyItem("Expression", externalEditorsCount);
		expression.createControls(gridComposite, this);
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false); //$NON-NLS-1$

		rollbackPolicyItem.createControls(gridComposite, this);
		// Options come from the inherited ROLLBACK_POLICY_VALUES and ROLLBACK_POLICY_LABELS
		// arrays. The three trailing arguments are all empty strings, whereas the execution combo
		// in StartEventPropertySection passes a concrete default there.
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		appendShowCommentItem(gridComposite, externalEditorsCount);

	}

	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final boolean isEditableProject,
			final IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base class gets the three-argument refresh with null as its last argument.
		// commonParent, rootElement and referencedProjects are not forwarded to it.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		pollingFrequencyItem.refresh(models, model, commonParent, null);
		expression.refresh(models, model, commonParent, null);
		// The cast requires the selected element to be an IBPMElement. Any other element type
		// throws ClassCastException here, after the items above have already refreshed.
		expression.initProposalProvider((IBPMElement) model, isEditableProject);
		// The fallback policy is read from the parent element, with "" as the default argument.
		// setText then receives the node's own @rollbackPolicy, that inherited value and the label
		// None.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		// Locking runs after every refresh, so it acts on freshly filled items. The instance name
		// item is handled above through setEnabled instead, and idItem and expression are not
		// touched here.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			pollingFrequencyItem.setReadOnly(true);
			rollbackPolicyItem.setEditable(false);
		}

	}

}
