/*
 * Builds the property section for a catching signal element: id, code, name, instance name,
 * activity status, a signal reference, an output-coupling parameter item, a rollback policy combo
 * and a comment item, all on one grid composite. refresh fills them from the model element in that
 * order after the base refresh, so createControls must run first. The output coupling is enabled
 * only once the signal attribute holds non-blank text. Status and rollback policy depend on the
 * parent being an IAbstractTask. A non-editable project turns code and name read-only and calls
 * setEditable(false) on signal, coupling and rollback.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.operations.ParameterClipboardHandler;
import com.cyderex.bpm.model.IAbstractTask;
import com.cyderex.bpm.model.ITask;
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

/**
 * The Class IntermediateCatchingSignalPropertySection.
 */
public class IntermediateCatchingSignalPropertySection extends
		AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private InstanceNamePropertyItem instanceNameItem;

	private ComboPropertyItem statusItem;

	private SignalRefPropertyItem signalItem;

	private ParametersCouplingPropertyItem outputCouplingItem;

	private ComboPropertyItem rollbackPolicyItem;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.commons.mf.ui.views.properties.tabbed.
	 * AbstractPropertySection
	 * #createControls(org.eclipse.swt.widgets.Composite,
	 * com.cyderex.commons.mf.ui.views.
	 * properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);
		// Three is passed unchanged to every item, where the message and multiple sections pass
		// one.
		int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false,
				externalEditorsCount);
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");

		statusItem = new ComboPropertyItem("activityStatus",
				"Activity Status", externalEditorsCount, false);
		statusItem.createControls(gridComposite, this);
		statusItem.setItems(new String[] { "", "completed", "running" },
				new String[] { "Cancelled", "Completed", "Running" },
				"", "", "");

		signalItem = new SignalRefPropertyItem("signal", "Signal",
				externalEditorsCount);
		signalItem.createControls(gridComposite, this);

		// Unlike the other items it takes no attribute name, only the OUTPUT type, a label and the
		// shared count.
		outputCouplingItem = new ParametersCouplingPropertyItem(
				ParameterClipboardHandler.Type.OUTPUT, "Output Coupling",
				externalEditorsCount);
		outputCouplingItem.createControls(gridComposite, this);

		rollbackPolicyItem = new ComboPropertyItem("rollbackPolicy", "Rollback Policy", externalEditorsCount, false);
		rollbackPolicyItem.createControls(gridComposite, this);
		rollbackPolicyItem.setItems(AbstractBPMNodePropertySection.ROLLBACK_POLICY_VALUES, AbstractBPMNodePropertySection.ROLLBACK_POLICY_LABELS, "", "", "");

		appendShowCommentItem(gridComposite, externalEditorsCount);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		// An ITask parent disables the instance name even in an editable project.
		instanceNameItem.setEnabled(isEditableProject && !(model.getParentElement() instanceof ITask));

		String activityStatus = model != null? model.valueOf("@activityStatus"): "";
		statusItem.setText(activityStatus,
				"", "Cancelled");
		statusItem.setEnabled(model.getParentElement() instanceof IAbstractTask);

		// The signal item is refreshed before the coupling is enabled, but that enablement reads
		// @signal from the model, not from the item.
		signalItem.refresh(models, model, commonParent, null);

		outputCouplingItem.refresh(models, model, commonParent, null);
		// StringUtils.isBlank is true for null, empty or whitespace-only text. A signal of three
		// spaces therefore leaves the coupling disabled, while any visible character enables it.
		outputCouplingItem.setEnabled(StringUtils.isBlank(model
				.valueOf("@signal")) ? false : true);

		// Same rule as in the message section: an IAbstractTask parent supplies BPMHelper's value
		// for rollbackPolicy, with an empty fallback, beside the element's own value and the None
		// label. Otherwise the combo is emptied and disabled.
		if (model.getParentElement() instanceof IAbstractTask) {
			String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
			rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
			rollbackPolicyItem.setEnabled(true);
		} else {
			rollbackPolicyItem.setText("", "", "");
			rollbackPolicyItem.setEnabled(false);
		}  

		// In a non-editable project code and name become read-only, and the signal, the output
		// coupling and the rollback combo stop accepting edits.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			signalItem.setEditable(false);
			outputCouplingItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}

	}
}
