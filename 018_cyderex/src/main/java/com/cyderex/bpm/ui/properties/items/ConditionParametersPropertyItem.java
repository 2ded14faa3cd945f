/*
 * Summarizes and edits the condition values on a BPM node's outgoing flow connectors. refresh
 * reads the node's conditionType. In "Expression" mode it counts connectors with non-blank
 * Expression text. Otherwise it counts connectors that have any literal value attribute set, and
 * it shows the count as text. The isExpression flag set there decides which dialog the browse link
 * opens, so refresh must run before the link is used. Expression edits become a compound command
 * that clears literal attributes and updates Expression text. Literal edits become one
 * SetAttributesBulkCommand covering the node's parameter references and each changed connector's
 * value.
 */
package com.cyderex.bpm.ui.properties.items;

import com.cyderex.bpm.core.bo.BOProperty;
import com.cyderex.bpm.model.IBPMNode;
import com.cyderex.bpm.model.IExpression;
import com.cyderex.bpm.model.IFlowConnector;
import com.cyderex.bpm.model.IParameter;
import com.cyderex.bpm.ui.dialogs.condparams.ContentValue;
import com.cyderex.bpm.ui.dialogs.condparams.EnumValue;
import com.cyderex.bpm.ui.dialogs.condparams.ExpressionConditionParametersDialog;
import com.cyderex.bpm.ui.dialogs.condparams.ExpressionConditionParametersDialogModel;
import com.cyderex.bpm.ui.dialogs.condparams.LiteralConditionParameterModel;
import com.cyderex.bpm.ui.dialogs.condparams.LiteralConditionParametersDialog;
import com.cyderex.bpm.ui.dialogs.condparams.LiteralConditionParametersDialogModel;
import com.cyderex.bpm.ui.dialogs.condparams.ParameterDescriptor;
import com.cyderex.bpm.ui.dialogs.condparams.ProcessParametersDropDown;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.properties.AbstractPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ConditionParametersPropertyItem extends AbstractPropertyItem {

	/**
	 * Written only by refresh and read by performEditLink to choose the dialog; before the first
	 * refresh it is false, which selects the literal dialog.
	 */
	boolean isExpression = false;

	public ConditionParametersPropertyItem(int externalEditorsCount) {
		super("Condition Values", externalEditorsCount);
	}

	@Override
	protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		return propSection.getWidgetFactory().createText(parent, "");
	}

	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Ignores the requested state; the summary text is never editable.
		super.setEnabledCtrl(false);
	}

	@Override
	protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection,
			final int index) {
		// Only slot 0 gets a link; other indices return null.
		if (index == 0) {
			ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					if (model == null) {
						return;
					}
					performEditLink(editLink.getShell(), (IBPMNode) model, propSection);
				}
			});
			return editLink;
		}
		return null;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// A blank conditionType leaves the text empty rather than showing a count.
		final String conditionType = model.valueOf("@conditionType");
		isExpression = "Expression".equals(conditionType);
		final IBPMNode node = (IBPMNode) model;
		final List<IFlowConnector> connectors = node.getOutgoingFlowConnectorList();
		String textValue = "";
		if (StringUtils.isNotBlank(conditionType)) {
			int cnt = 0;
			if (isExpression) {
				for (IFlowConnector connector : connectors) {
					if (StringUtils.isNotBlank(connector.valueOf("string(Expression)"))) {
						++cnt;
					}
				}
			} else {
				for (IFlowConnector connector : connectors) {
					// The break makes a connector count once however many of these attributes are
					// set. For example, one connector with name and booleanValue plus one with
					// nothing gives "1 value defined".
					for (String attrName : new String[] { "name",
							"booleanValue",
							"inputCaseValues",
							"propertyInputCaseValues" }) {
						if (StringUtils.isNotBlank(connector
								.valueOf('@' + attrName))) {
							++cnt;
							break;
						}
					}
				}
			}
			// Zero matches give "No values defined"; other counts choose singular or plural
			// wording.
			if (cnt <= 0) {
				textValue = "No values defined";
			} else if (cnt == 1) {
				textValue = "1 value defined";
			} else {
				textValue = cnt + " values defined";
			}
		}
		((Text) ctrl).setText(StringUtils.defaultString(textValue));
	}

	/**
	 * Opens the dialog that matches the mode from the last refresh, turns its result into
	 * commands, and reports them only when something actually changes.
	 */
	private final void performEditLink(Shell shell, final IBPMNode bpmNode, MFPropertySection propSection) {
		EditPartViewer editPartViewer = propSection.getEditPartViewer();
		if (isExpression) {
			CompoundCommand compoundCommand = new CompoundCommand();

			ExpressionConditionParametersDialog dialog = new ExpressionConditionParametersDialog(shell, bpmNode);

			ExpressionConditionParametersDialogModel result = (dialog.open() == Dialog.OK) ? dialog.getDialogModel()
					: null;

			// Cancel yields a null result and nothing is changed.
			if (result == null) {
				return;
			}

			final Set<SetAttributesBulkCommand.ChangeInfo> changeInfo = new HashSet<SetAttributesBulkCommand.ChangeInfo>();

			// Keyed by element, so each connector appears once. The node loses its parameter
			// references, and every connector listed in the dialog loses its literal value
			// attributes.
			Map<IMFElement, String[]> attrNamesToClear = new HashMap<IMFElement, String[]>();
			attrNamesToClear.put(bpmNode, new String[] {
					"parameters",
					"propertyParameters",
			});
			for (ExpressionConditionParametersDialogModel.Row row : result.getRows()) {
				IFlowConnector connector = row.connector;
				attrNamesToClear.put(connector, new String[] {
						"booleanValue",
						"inputCaseValues",
						"propertyInputCaseValues" });
			}

			for (Map.Entry<IMFElement, String[]> entry : attrNamesToClear.entrySet()) {
				IMFElement element = entry.getKey();
				for (String attrNameToClear : entry.getValue()) {
					// Only attributes that are currently non-empty produce a clear, so an already
					// clean model adds no clearing command.
					if (StringUtils.isNotEmpty(element
							.valueOf('@' + attrNameToClear))) {
						changeInfo
								.add(new SetAttributesBulkCommand.ChangeInfo(
										element,
										attrNameToClear, null));
					}
				}
			}
			if (!changeInfo.isEmpty()) {
				// All clears go into a single bulk command anchored at the node.
				compoundCommand.add(new SetAttributesBulkCommand(bpmNode,
						changeInfo, editPartViewer));
			}

			for (ExpressionConditionParametersDialogModel.Row row : result.getRows()) {
				IFlowConnector connector = row.connector;
				String newExpression = row.getExpressionValue();
				// Adds one Expression update per connector whose text differs from the dialog
				// value.
				if (!connector.valueOf("string(Expression)").equals(newExpression)) {
					compoundCommand.add(new UpdateTextPropertyCommand(connector, newExpression, "Expression",
							IExpression.class, false));
				}
			}

			// Neither clears nor expression changes means nothing is reported.
			if (compoundCommand.isEmpty()) {
				return;
			}
			// GEF's unwrap returns the lone command when there is only one, or otherwise the
			// compound itself.
			Command cmd = compoundCommand.unwrap();
			propSection.valueChanged("Condition Values", cmd, "Change " + getLabelText());
		} else {
			LiteralConditionParametersDialog dialog = new LiteralConditionParametersDialog(shell, bpmNode);
			LiteralConditionParametersDialogModel result = (dialog.open() == Dialog.OK) ? dialog.getDialogModel()
					: null;

			if (result == null) {
				return;
			}

			final Set<SetAttributesBulkCommand.ChangeInfo> changeInfo = new HashSet<SetAttributesBulkCommand.ChangeInfo>();

			// process Params
			{
				ParameterDescriptor parameterDescriptor = result.getParameterDescriptor();
				// The stored attribute is split on whitespace and only its first id is compared.
				// Null or blank gives an empty array and so "". With "p1 p2" stored and p1 chosen,
				// no change is recorded.
				String[] currentParamIds = StringUtils.split(bpmNode.valueOf("@parameters"));
				String currentParamId = currentParamIds.length > 0 ? currentParamIds[0]
						: "";
				IParameter parameter = parameterDescriptor.getParameter();
				// With no parameter chosen the new id is "", so an existing reference is
				// overwritten with "" and an empty one stays unchanged.
				String newParamId = parameter != null ? parameter
						.valueOf("@id") : "";
				if (!ObjectUtils.equals(currentParamId, newParamId)) {
					changeInfo.add(new SetAttributesBulkCommand.ChangeInfo(bpmNode, "parameters", newParamId));
				}
				String[] currentPropUUIDs = StringUtils.split(bpmNode
						.valueOf("@propertyParameters"));
				String currentPropUUID = currentPropUUIDs.length > 0 ? currentPropUUIDs[0]
						: "";
				BOProperty boProperty = parameterDescriptor.getBOProperty();
				// The property reference is compared by the UUID that ProcessParametersDropDown
				// computes for the chosen BOProperty.
				String newPropUUID = boProperty != null ? ProcessParametersDropDown.BOPropertyWrapper
						.computeUUID(boProperty) : "";
				if (!ObjectUtils.equals(currentPropUUID, newPropUUID)) {
					changeInfo.add(new SetAttributesBulkCommand.ChangeInfo(bpmNode, "propertyParameters", newPropUUID));
				}
			}

			for (LiteralConditionParameterModel condParam : result.getConditionParameterModelList()) {
				// Rows the dialog did not mark as changed are skipped entirely.
				if (!condParam.isChanged()) {
					continue;
				}
				// The connector is resolved by id through the node.
				IFlowConnector connector = (IFlowConnector) bpmNode
						.getElementById(condParam.flowConnectorId);

				ContentValue contentValue = condParam.getContentValue();
				ContentValue.Type pType = contentValue.getType();
				List<EnumValue> content = contentValue.getContent();
				String attrName = null;
				String newAttrValue = null;

				Set<String> attrNamesToClear = new HashSet<String>();
				// Single-value types store the first content value, or "" when the content is null
				// or empty.
				if (pType.isSingle()) {
					newAttrValue = StringUtils
							.defaultString(content != null && !content.isEmpty() ? content
									.get(0).value : null);
					// FREE writes "name" and clears nothing. BOOLEAN writes booleanValue and
					// clears both case-value attributes, so only one kind of value stays set.
					if (ContentValue.Type.FREE == pType) {
						attrName = "name";
					} else if (ContentValue.Type.BOOLEAN == pType) {
						attrName = "booleanValue";
						attrNamesToClear.add("inputCaseValues");
						attrNamesToClear.add("propertyInputCaseValues");
					} else {
						// Any other single type is rejected at once.
						throw new RuntimeException("Invalid state");
					}
				} else {
					List<String> refs = new java.util.ArrayList<String>();
					if (content != null) {
						for (EnumValue enumValue : content) {
							refs.add(enumValue.value);
						}
					}
					// Multi-value types join their values with spaces, for example "a" and "b"
					// become "a b"; null content gives "".
					newAttrValue = StringUtils.join(refs, " ");
					// Parameter and property case values each clear the other two kinds of value.
					if (ContentValue.Type.PARAMETER_CASE_VALUE == pType) {
						attrName = "inputCaseValues";
						attrNamesToClear.add("booleanValue");
						attrNamesToClear.add("propertyInputCaseValues");
					} else if (ContentValue.Type.PROPERTY_CASE_VALUE == pType) {
						attrName = "propertyInputCaseValues";
						attrNamesToClear.add("booleanValue");
						attrNamesToClear.add("inputCaseValues");
					} else {
						throw new RuntimeException("Invalid state");
					}
				}

				// Each accepted type must have picked an attribute above.
				Assert.isTrue(StringUtils.isNotBlank(attrName));
				String currentAttrValue = connector.valueOf('@' + attrName);
				// Null-safe comparison; only a differing value is written.
				if (!ObjectUtils.equals(newAttrValue, currentAttrValue)) {
					changeInfo
							.add(new SetAttributesBulkCommand.ChangeInfo(
									connector, attrName, newAttrValue));
				}
				// Only attributes that are currently non-empty are cleared, so no redundant change
				// entries are added.
				for (String attrNameToClear : attrNamesToClear) {
					if (StringUtils.isNotEmpty(connector
							.valueOf('@' + attrNameToClear))) {
						changeInfo
								.add(new SetAttributesBulkCommand.ChangeInfo(
										connector,
										attrNameToClear, null));
					}
				}
			}
			// No parameter or connector differences means nothing is reported.
			if (changeInfo.isEmpty()) {
				return;
			}

			// All node and connector changes go into one bulk command, so they are applied
			// together.
			propSection.valueChanged("Condition Values", new SetAttributesBulkCommand(
					bpmNode, changeInfo, editPartViewer), "Change "
					+ getLabelText());
		}
	}
}
