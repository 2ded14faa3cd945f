/*
 * Builds and refreshes the property panel for a throwing intermediate event whose execution can be
 * service or manual. The execution attribute controls the Custom Module checkbox in two ways: its
 * displayed state is forced to unchecked unless execution is "serviceExecution", and refresh
 * enables it only in that case. Rollback policy is always filled with the element's own value and
 * the value inherited from the parent element. In a project that is not editable, refresh makes
 * code, name, execution, custom module and rollback policy non-editable.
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
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class IntermediateThrowingEventPropertySection extends
		AbstractBPMNodePropertySection {
	/**
	 * These are parallel arrays: index 0 stores "serviceExecution" under the label "Service", and
	 * index 1 stores "manualExecution" under "Manual".
	 */
	public static final String[] EXECUTION_VALUES = { "serviceExecution",
			"manualExecution" };
	public static final String[] EXECUTION_LABELS = { "Service", "Manual" };
	private IdPropertyItem idItem;
	private TextFieldPropertyItem codeItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem executionItem;
	private NewBooleanPropertyItem customModuleItem;
	private InstanceNamePropertyItem instanceNameItem;
	private ComboPropertyItem rollbackPolicyItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 1;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		executionItem = new ComboPropertyItem("execution", "Execution",
				externalEditorsCount, false);
		executionItem.createControls(gridComposite, this);
		// "userExecution", which is not in EXECUTION_VALUES, is passed twice together with the
		// label "User".
		executionItem.setItems(EXECUTION_VALUES, EXECUTION_LABELS,
				"userExecution", "userExecution", "User");

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");

		// The anonymous subclass changes only how the single-element state is computed. For
		// example, an element whose execution is "manualExecution" shows UNCHECKED whatever
		// customModule holds, while "serviceExecution" falls back to the superclass state.
		customModuleItem = new NewBooleanPropertyItem("customModule",
				"Custom Module", externalEditorsCount) {
			@Override
			protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
					IMFElement model, Object data) {
				boolean isService = "serviceExecution".equals(model
						.valueOf("@execution"));
				if (isService) {
					return super.getSingleState(model, data);
				}
				return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
			}
		};
		customModuleItem.createControls(gridComposite, this);

		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy",
				externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(ROLLBACK_POLICY_VALUES, ROLLBACK_POLICY_LABELS, "", "", "");
		
		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		executionItem.refresh(models, model, commonParent, null);
		customModuleItem.refresh(models, model, commonParent, null);
		// In a non-editable project the checkbox is only made non-editable. Otherwise it is
		// enabled for service execution alone, and the enable step is skipped when the model is
		// null.
		if (!isEditableProject) {
			customModuleItem.setEditable(false);
		} else if (model != null) {
			boolean isService = "serviceExecution".equals(model
					.valueOf("@execution"));
			customModuleItem.setEnabled(isService);
		}
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		
		// The inherited value is looked up from the parent element with "" as the default, then
		// shown beside the element's own value with "None" as the third argument.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			executionItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}
}
