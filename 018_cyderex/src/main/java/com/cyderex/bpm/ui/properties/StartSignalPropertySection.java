/*
 * Builds and fills the property sheet for a signal start node. Alongside the shared id, code,
 * name, instance name, custom module and rollback items, it offers a signal reference and an
 * output coupling of parameters. createControls lays everything out on one grid with a shared
 * count of 3 and stores each item in a field, so refresh can run only after it. refresh loads the
 * selected element into every item and enables output coupling only once a signal is set. In a
 * non-editable project the code, name, signal, coupling and rollback items are locked.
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
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class StartSignalPropertySection extends AbstractBPMNodePropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem codeItem;

	private TextFieldPropertyItem nameItem;

	private NewBooleanPropertyItem customModuleItem;

	private InstanceNamePropertyItem instanceNameItem;

	private SignalRefPropertyItem signalItem;

	private ParametersCouplingPropertyItem outputCouplingItem;

	private ComboPropertyItem rollbackPolicyItem; // NOSONAR

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// Every item in this section is built with this count of 3, the largest of the start
		// sections.
		int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		codeItem = new TextFieldPropertyItem("code", "Code", false, externalEditorsCount); //$NON-NLS-1$
		codeItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount); //$NON-NLS-1$
		nameItem.createControls(gridComposite, this);

		instanceNameItem = new InstanceNamePropertyItem(externalEditorsCount);
		instanceNameItem.createControls(gridComposite, this);
		instanceNameItem.setDefaultValue("${activityName}");

		signalItem = new SignalRefPropertyItem("signal", "Signal",
				externalEditorsCount);
		signalItem.createControls(gridComposite, this);

		// The coupling item is tied to the OUTPUT parameter type of ParameterClipboardHandler, and
		// it is created right after the signal item it depends on.
		outputCouplingItem = new ParametersCouplingPropertyItem(ParameterClipboardHandler.Type.OUTPUT, "Output Coupling",
				externalEditorsCount);
		outputCouplingItem.createControls(gridComposite, this);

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
		// The base refresh receives null as its last argument. commonParent, rootElement and
		// referencedProjects are not forwarded.
		super.refresh(models, model, null);
		idItem.refresh(models, model, commonParent, null);
		codeItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		instanceNameItem.refresh(models, model, commonParent, null);
		instanceNameItem.setEnabled(isEditableProject);
		customModuleItem.refresh(models, model, commonParent, null);

		// The signal item is refreshed before the coupling item, whose enabled state below reads
		// the same @signal attribute.
		signalItem.refresh(models, model, commonParent, null);
		outputCouplingItem.refresh(models, model, commonParent, null);
		// StringUtils.isBlank treats null, "" and whitespace alike. For example, a @signal of "
		// " disables the coupling item, while any non-blank reference enables it.
		outputCouplingItem.setEnabled(!StringUtils.isBlank(model.valueOf("@signal")));
		// The inherited policy is looked up on the parent element with "" as its default argument.
		// setText then gets the node's own @rollbackPolicy, that inherited value and the label
		// None.
		String rollbackPolicy = BPMHelper.getInheritedAttributeValue(model.getParentElement(), "rollbackPolicy", "");
		rollbackPolicyItem.setText(model.valueOf("@rollbackPolicy"), rollbackPolicy, "None");
		// Only code, name, signal, output coupling and rollback policy are locked here.
		if (!isEditableProject) {
			codeItem.setReadOnly(true);
			nameItem.setReadOnly(true);
			signalItem.setEditable(false);
			// Unlike the other items, the coupling item can also have been disabled by the @signal
			// check above. In a non-editable project it is additionally made non-editable.
			outputCouplingItem.setEditable(false);
			rollbackPolicyItem.setEditable(false);
		}
	}

}
