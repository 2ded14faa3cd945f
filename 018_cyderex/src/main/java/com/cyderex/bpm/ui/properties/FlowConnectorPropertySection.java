/*
 * Builds and refreshes the property editor for a flow connector. `createControls` lays out nine
 * items in one grid and stores them in fields, so it must run before `refresh`, which reads those
 * fields. `refresh` pushes the connector's attributes into the items and fills the source and
 * target fields with labels of the connector's parent element and target node. It then enables or
 * disables the expression, case-value, boolean-literal and start-event items. That choice depends
 * on the source element's `execution`, `conditionType`, `parameters` and `propertyParameters`
 * attributes and on the type of the target node.
 */
package com.cyderex.bpm.ui.properties;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOHelper;
import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.core.operations.FlowConnectorClipboardHandler;
import com.cyderex.bpm.model.IBPMElement;
import com.cyderex.bpm.model.IChoiceGateway;
import com.cyderex.bpm.model.IEmbeddedSubprocess;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.model.ISubprocess;
import com.cyderex.bpm.ui.properties.items.ParameterCaseValuesPropertyItem;
import com.cyderex.bpm.ui.properties.items.ScriptPropertyItem;
import com.cyderex.bpm.ui.properties.items.StartEventPropertyItem;
import com.cyderex.bpm.ui.viewers.BPMElementLabelProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class FlowConnectorPropertySection extends AbstractBPMPropertySection {
	
	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TextFieldPropertyItem sourceItem;
	private TextFieldPropertyItem targetItem;
	private NewBooleanPropertyItem isDefault;
	private ScriptPropertyItem expression;
	private ParameterCaseValuesPropertyItem inputCaseValues;
	private NewBooleanPropertyItem booleanLiteralValue;
	private StartEventPropertyItem startEventItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		// One count, passed unchanged to the constructor of every item built below.
		int externalEditorsCount = 3;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		// Source and target, unlike name, get `true` as the third argument and are never refreshed
		// from a model attribute; `refresh` fills them with `setText` instead.
		sourceItem = new TextFieldPropertyItem("source", "Source", true, externalEditorsCount);
		sourceItem.createControls(gridComposite, this);
		targetItem = new TextFieldPropertyItem("target", "Target", true, externalEditorsCount);
		targetItem.createControls(gridComposite, this);
		isDefault = new NewBooleanPropertyItem("default", "Default", externalEditorsCount);
		isDefault.createControls(gridComposite, this);
		expression = new ScriptPropertyItem("Expression", externalEditorsCount);
		expression.createControls(gridComposite, this);
		inputCaseValues = new ParameterCaseValuesPropertyItem("inputCaseValues", "propertyInputCaseValues", "Input Case Values", externalEditorsCount);
		inputCaseValues.createControls(gridComposite, this);
		// The anonymous subclass rewrites only the CHECKED case. A stored true is shown as
		// UNCHECKED whenever `FlowConnectorClipboardHandler.isEnabledBooleanLiteralValue` returns
		// false for the connector. Because the model is cast to `IFlowConnector`, this item only
		// works when the edited element is a flow connector.
		booleanLiteralValue = new NewBooleanPropertyItem("booleanValue", "True Value", externalEditorsCount) {
			protected com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
				TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State state = super.getSingleState(model, data);
				if (state == com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED && !FlowConnectorClipboardHandler.isEnabledBooleanLiteralValue((IFlowConnector) model)) {
					state = com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
				}
				return state;
			}
        };
		booleanLiteralValue.createControls(gridComposite, this);
		// The item edits the `targetId` attribute and is given the id string of the dialog used to
		// pick the start event.
		startEventItem = new StartEventPropertyItem("targetId", "Start Event", "com.cyderex.bpm.ui.StartEventSelectionDialog", externalEditorsCount);
		startEventItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, 
			IProject[] referencedProjects)
	{
		// The cast requires the selected element to be a flow connector; any other model type
		// throws ClassCastException here.
		IFlowConnector connector = (IFlowConnector) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		isDefault.refresh(models, model, commonParent, null);
		expression.refresh(models, model, commonParent, null);
		inputCaseValues.refresh(models, model, commonParent, null);
		// The connector's parent element acts as its source, so every gateway check below reads
		// attributes from this element.
		IMFElement source = connector.getParentElement();
		IMFElement target = connector.getTargetBPMNode();
		sourceItem.setText(BPMElementLabelProvider.INSTANCE.getText(source));
		targetItem.setText(BPMElementLabelProvider.INSTANCE.getText(target));
		// The expression is editable only when all three hold: the source is a choice gateway, its
		// `execution` is `serviceExecution` and its `conditionType` is `Expression`.
		expression.setEnabled(source instanceof IChoiceGateway && "serviceExecution".equals(source.valueOf("@execution")) && "Expression".equals(source.valueOf("@conditionType")));
		expression.initProposalProvider((IBPMElement) model, isEditableProject);
		// The `parameters` attribute holds an element id that is resolved to a parameter; the
		// branches below test the result for null before using it.
		IParameter parameter = (IParameter) model.getElementById(source.valueOf("@parameters"));
		BOProperty boProperty = null;
		// The business-object property is looked up only for a non-blank `propertyParameters`
		// value. A `BOException` is swallowed and leaves `boProperty` null, so the fallback
		// branches below then disable the items.
		if (!StringUtils.isBlank(source.valueOf("@propertyParameters"))) {
			try {
				boProperty = BOHelper.getBOProperty(source.valueOf("@propertyParameters"));
			} catch (BOException e) {
				// DO NOTHING
			}
		}
		// Case values need a choice gateway with `serviceExecution`, a `Literal` condition type
		// and a non-blank `parameters` value. A parameter that has case values enables the item at
		// once; otherwise a resolved BO property decides. For example, a parameter with no case
		// values plus a BO property with two case values enables the item, while neither source
		// gives disabled.
		if (source instanceof IChoiceGateway && "serviceExecution".equals(source.valueOf("@execution")) && "Literal".equals(source.valueOf("@conditionType")) && !StringUtils.isBlank(source.valueOf("@parameters"))) {
			if (parameter != null && !BPMHelper.getCaseValues(parameter).isEmpty()) {
				inputCaseValues.setEnabled(true);
			} else if (boProperty != null) {
				inputCaseValues.setEnabled(!boProperty.getBOCaseValues().isEmpty());
			} else {
				inputCaseValues.setEnabled(false);
			}
		} else {
			inputCaseValues.setEnabled(false);
		}
		booleanLiteralValue.refresh(models, model, commonParent, null);
		// Same gateway test as above, but the item is enabled by type. A parameter of type
		// `boolean` wins; otherwise the BO property's type is checked. A parameter typed `string`
		// with no BO property leaves the item disabled.
		if (source instanceof IChoiceGateway && "serviceExecution".equals(source.valueOf("@execution")) && "Literal".equals(source.valueOf("@conditionType")) && !StringUtils.isBlank(source.valueOf("@parameters"))) {
			if (parameter != null && "boolean".equals(parameter.valueOf("@type"))) {
				booleanLiteralValue.setEnabled(true);
			} else if (boProperty != null) {
				booleanLiteralValue.setEnabled("boolean".equals(boProperty.getType()));
			} else {
				booleanLiteralValue.setEnabled(false);
			}
		} else {
			booleanLiteralValue.setEnabled(false);
		}
		startEventItem.refresh(models, model, commonParent, null);
		// A start event can be chosen only when the connector leads into a subprocess or an
		// embedded subprocess.
		startEventItem.setEnabled(target instanceof ISubprocess || target instanceof IEmbeddedSubprocess);
		// Only the three text fields are made read-only here; the other items get no read-only
		// call in this method.
		if (!isEditableProject){
			nameItem.setReadOnly(true);
			sourceItem.setReadOnly(true);
			targetItem.setReadOnly(true);
		}
	}
}
