/*
 * Builds and refreshes the property sheet section for a lane. createControls lays out id, name,
 * three policy combos (distribution, save and leave) and a roles item in one grid, with a shared
 * count of three extra editor links. refresh loads the lane into id and name, and feeds each combo
 * the lane's own attribute plus the value BPMHelper resolves from the lane's parent element. It
 * then applies the editable flag and refreshes roles last. createControls must run before refresh.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.ui.properties.items.RolesPropertyItem;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class LanePropertySection extends AbstractBPMPropertySection {

	/**
	 * Id property item
	 */
	private IdPropertyItem idItem;
	/**
	 * Name property item
	 */
	private TextFieldPropertyItem nameItem;
	/**
	 * Distribution policy property item
	 */
	private ComboPropertyItem distributionPolicyItem;
	/**
	 * Save policy property item
	 */
	private ComboPropertyItem savePolicyItem;
	/**
	 * Leave policy property item
	 */
	private ComboPropertyItem leavePolicyItem;
	/**
	 * Roles property item
	 */
	private RolesPropertyItem rolesPropertyItem;

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.ITabbedPropertySection#createControls(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		final int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name",
				false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		// The three policy combos are built the same way and differ only in attribute name, label
		// and choice arrays.
		distributionPolicyItem = new ComboPropertyItem(
				"distributionPolicy", "Distribution Policy",
				externalEditorsCount, false);
		distributionPolicyItem.createControls(gridComposite, this);
		distributionPolicyItem.setItems(DISTRIBUTION_POLICY_VALUES,
				DISTRIBUTION_POLICY_LABELS, "", "", "");

		savePolicyItem = new ComboPropertyItem("savePolicy",
				"Save Policy", externalEditorsCount, false);
		savePolicyItem.createControls(gridComposite, this);
		savePolicyItem.setItems(SAVE_POLICY_VALUES, SAVE_POLICY_LABELS, "", "", "");

		leavePolicyItem = new ComboPropertyItem("leavePolicy",
				"Leave Policy", externalEditorsCount, false);
		leavePolicyItem.createControls(gridComposite, this);
		leavePolicyItem.setItems(LEAVE_POLICY_VALUES, LEAVE_POLICY_LABELS, "", "", "");

		rolesPropertyItem = new RolesPropertyItem("roles", "Roles",
				externalEditorsCount);
		rolesPropertyItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> allReferenced, IMFElement model,
			IMFElement rootDocument, boolean isEditable, IMFRootElement dummy, IProject[] dummy2) {

		idItem.refresh(allReferenced, model, rootDocument, null);
		nameItem.refresh(allReferenced, model, rootDocument, null);

		// Each policy is looked up on the parent with "" as the fallback. It is then passed to
		// setText with the lane's own attribute and a fixed text: "Allocate to First User in Lane"
		// for distribution, "None" for save and "Reset" for leave.
		String distributionPolicy = BPMHelper
				.getInheritedAttributeValue(model.getParentElement(),
						"distributionPolicy", "");
		distributionPolicyItem.setText(model
				.valueOf("@distributionPolicy"), distributionPolicy,
				"Allocate to First User in Lane");
		String savePolicy = BPMHelper.getInheritedAttributeValue(
				model.getParentElement(), "savePolicy", "");
		savePolicyItem.setText(model.valueOf("@savePolicy"),
				savePolicy, "None");
		String leavePolicy = BPMHelper.getInheritedAttributeValue(
				model.getParentElement(), "leavePolicy", "");
		leavePolicyItem.setText(model.valueOf("@leavePolicy"),
				leavePolicy, "Reset");

		// The combos are enabled on every refresh. The editable flag is applied separately below
		// through setEditable, so enabling and editing stay two distinct states.
		distributionPolicyItem.setEnabled(true);
		savePolicyItem.setEnabled(true);
		leavePolicyItem.setEnabled(true);

		// Only the locking direction is applied: name becomes read-only and the combos
		// non-editable, while id and roles are left untouched.
		if (!isEditable) {
			nameItem.setReadOnly(true);
			distributionPolicyItem.setEditable(false);
			savePolicyItem.setEditable(false);
			leavePolicyItem.setEditable(false);
		}

		rolesPropertyItem.refresh(allReferenced, model, rootDocument,
				null);
	}
}
