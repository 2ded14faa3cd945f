/*
 * Builds and fills the property sheet for a timer start node. Around a trigger item it shows id,
 * code, name, instance name, rollback policy and the show-comment item. Every item is created and
 * stored in createControls with a shared count of 1, then loaded from the selected element in
 * refresh, so the two must be called in that order. A non-editable project disables the instance
 * name and trigger items and locks code, name and rollback policy.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
import com.cyderex.bpm.ui.properties.items.TriggerPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class StartTimerPropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private InstanceNamePropertyItem instanceNameItem;

	private TriggerPropertyItem triggerPropertyItem;

	private ComboPropertyItem rollbackPolicyItem; // NOSONAR

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount); //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");

		// The trigger item is built from the count alone. No attribute name or label is passed
		// here, unlike the text and combo items.
		triggerPropertyItem = new TriggerPropertyItem(externalEditorsCount);
		triggerPropertyItem.createControls(gridComposite, this);
		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false); //$NON-NLS-1$

		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		appendShowCommentItem(gridComposite, externalEditorsCount);

	}

	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final boolean isEditableProject,
			final IMFRootElement rootElement, IProject[] referencedProjects) {
		// Only the three-argument base refresh runs, with null in place of commonParent.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		triggerPropertyItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		// Like the instance name item, the trigger follows the project flag through setEnabled,
		// rather than being locked in the branch below.
		triggerPropertyItem.setEnabled(isEditableProject);
		// The fallback policy is read from the parent element, with "" as the default argument.
		// setText receives the node's own @rollbackPolicy, that inherited value and the label
		// None.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		// Locking runs after all refreshes and covers only code, name and rollback policy. The id
		// item is not touched.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			rollbackPolicyItem.setEditable(false);
		}
	}

}
