/*
 * Builds and fills the property sheet for a start event node, whose distinguishing setting is an
 * execution mode chosen from three fixed options. createControls creates id, code, name,
 * execution, instance name, custom module and rollback policy items on one grid, and refresh loads
 * the selected element into them. Fields are assigned only in createControls, so refresh depends
 * on it having run. A non-editable project locks the code, name, execution, custom module and
 * rollback items and disables the instance name item.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.properties.items.InstanceNamePropertyItem;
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

public class StartEventPropertySection extends AbstractBPMNodePropertySection {

	/**
	 * Stored attribute values for the execution combo, index-aligned with EXECUTION_LABELS:
	 * position 0 pairs userExecution with User, 1 pairs serviceExecution with Service, and 2 pairs
	 * manualExecution with Manual. Both arrays must keep the same length and order, or a label
	 * would be shown for the wrong stored value.
	 */
	public static final String[] EXECUTION_VALUES = new String[] {
		"userExecution", "serviceExecution",
		"manualExecution" };

	public static final String[] EXECUTION_LABELS = new String[] { "User",
		"Service", "Manual" };

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private ComboPropertyItem executionItem;

	private NewBooleanPropertyItem customModuleItem;

	private InstanceNamePropertyItem instanceNameItem;

	private ComboPropertyItem rollbackPolicyItem; // NOSONAR

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item in this section receives this one shared count of 1.
		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount); //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		executionItem = new ComboPropertyItem("execution", "Execution", externalEditorsCount, false);
		executionItem.createControls(gridComposite, this);
		// userExecution and User are passed as the trailing default value and label, matching
		// index 0 of the two arrays.
		executionItem.setItems(EXECUTION_VALUES, EXECUTION_LABELS, "userExecution",
				"userExecution", "User");

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		// Set right after the item's controls are created. The ${activityName} text is passed
		// through unchanged.
		instanceNameItem.setDefaultValue("${activityName}");

		customModuleItem = new NewBooleanPropertyItem("customModule",
				"Custom Module", externalEditorsCount);
		customModuleItem.createControls(gridComposite, this);

		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy",
				"Rollback Policy", externalEditorsCount, false); //$NON-NLS-1$

		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		appendShowCommentItem(gridComposite, externalEditorsCount);

	}

	protected void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final boolean isEditableProject,
			final IMFRootElement rootElement, IProject[] referencedProjects) {

		// Only the three-argument base refresh is called, with null in place of commonParent.
		// rootElement and referencedProjects go no further.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		executionItem.refresh(models, model, commonParent, null);
		customModuleItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		// The fallback policy comes from the parent element, not the node, with "" as the default
		// argument. setText combines the node's own @rollbackPolicy, that inherited value and the
		// label None.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		// Unlike the conditional section, execution and custom module are locked here too, both
		// through setEditable(false). The text items use setReadOnly instead, and the instance
		// name follows the flag through setEnabled above.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			executionItem.setEditable(false);
			customModuleItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}

	}

}
