/*
 * Adds a validation rule, described by an IValidationRule, under the single selected model
 * element. It fills the rule's default attribute values and adds a child for each selector marked
 * automatic, plus that selector's key condition. canExecute stores the selection in source and
 * enables the command only for an editable project whose unit property holder is form based or
 * allows validation rules. execute records which node it attached and under which parent, and
 * keeps the model updater's post operations. undo and redo replay those operations around deleting
 * or re-adding that one node, so execute must run before either of them.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AddVRuleCommand extends SelectionCommand {

	/**
	 * Pair returned by the model updater: first holds the operations redo replays, second holds
	 * the ones undo replays before the delete.
	 */
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	private IMFElement parent;

	/**
	 * The single node attached to the tree: a new VRules wrapper that holds the rule, or the rule
	 * itself; undo and redo act only on this node.
	 */
	private IMFElement newNode;

	protected final IValidationRule validationRule;

	protected IMFElement source;

	public AddVRuleCommand(IValidationRule validationRule) {
		super("webml");
		this.validationRule = validationRule;
	}

	public boolean canPreExecute() {
		return canExecute();
	}

	public boolean canExecute() {
		source = getSingleSelectedModel();
		if (getSelection() != null && getSelection().size() == 1) {
			return calculateEnabled(source);
		}
		return false;
	}

	/**
	 * A null element, a non-editable project, or a holder that is neither a unit type nor a sub
	 * unit type disables the command.
	 */
	public static final boolean calculateEnabled(IMFElement model) {
		if (model == null) return false;
		if (!MFMultiEditor.isEditableProject(model)) return false;
		IUnitPropertyHolder unitPropertyHolder = UnitHelper
				.getUnitPropertyHolder(model);
		if (unitPropertyHolder instanceof IUnitType)
			return ((IUnitType) unitPropertyHolder).isFormBased();
		if (unitPropertyHolder instanceof ISubUnitType)
			return ((ISubUnitType) unitPropertyHolder)
					.isEnableValidationRules();
		return false;
	}

	@Override
	public void execute() {
		// The selection is read again and the fields are reset, so a repeated execute builds on
		// the current selection, not on nodes from an earlier run.
		source = getSingleSelectedModel();
		setRootElement(source);
		newNode = null;
		parent = null;
		IMFIdProvider idProvider = rootElem.getIdProvider();
		String sourceId = source.valueOf("@id");
		IVRule vRule = createGenericElement(IVRule.class,
				validationRule.getName(), getModelId());
		// The id is derived from the source id and the rule's id prefix; id.second is the number
		// used as the name suffix, so name prefix "rule" and number 2 give the name "rule2".
		Pair<String, Integer> id = idProvider.getFirstFreeId(sourceId,
				validationRule.getNormalizedIdPrefix(), null, true);
		setAttribute(vRule, "id", id.first);
		setAttribute(vRule, "name",
				validationRule.getNormalizedNamePrefix() + id.second);
		IVRules vRules = (IVRules) source
				.selectSingleElement("VRules");
		// With no VRules child, the rule goes inside a new wrapper and only the wrapper is
		// attached, so one delete on undo removes both.
		if (vRules == null) {
			vRules = createGenericElement(IVRules.class,
					"VRules", getModelId());
			addChild(vRule, vRules, null);
			this.newNode = vRules;
			this.parent = source;
		} else {
			this.newNode = vRule;
			this.parent = vRules;
		}
		addChild(newNode, parent, null);
		for (IValidationProperty prop : validationRule.getPropertyList()) {
			String attrName = prop.valueOf("@attributeName");
			// Properties without an attribute name are skipped, and an empty default value writes
			// no attribute.
			if (StringUtils.isBlank(attrName)) continue;
			String defaultValue = prop
					.valueOf("@defaultValue");
			if (!defaultValue.equals("")) {
				setAttribute(vRule, attrName, defaultValue);
			}
		}
		for (ISelector selector : validationRule.getSelectorList()) {
			// Only selectors whose Automatic value is exactly "true" are created; others are left
			// for the user to add.
			if (!"true".equals(selector
					.getStringValue(ISelector.Automatic.class))) continue;
			IMFElement selectorElement = createGenericElement(ISubVRule.class,
					selector.getElementName(), getModelId());
			// Ids nest: the selector id is derived from the rule id, and the key condition id from
			// the selector id.
			id = idProvider.getFirstFreeId(vRule.valueOf("@id"),
					selector.getNormalizedIdPrefix(), null, true);
			setAttribute(selectorElement, "id",
					id.first);
			if ("true".equals(selector
					.getStringValue(ISelector.DefaultPolicy.class)))
				setAttribute(selectorElement,
						"defaultPolicy",
						"fill");
			setAttribute(selectorElement,
					"booleanOperator",
					"and");
			addChild(selectorElement, vRule, null);
			IKeyCondition keyCondition = selector.getKeyCondition();
			if (keyCondition != null) {
				IMFElement keyCondElement = createGenericElement(
						ISubVRule.class, keyCondition.getElementName(),
						getModelId());
				id = idProvider.getFirstFreeId(selectorElement.valueOf("@id"),
						keyCondition.getNormalizedIdPrefix(), null, true);
				setAttribute(keyCondElement, "id",
						id.first);
				setAttribute(keyCondElement, "name",
						keyCondition.getNormalizedNamePrefix() + id.second);
				setAttribute(keyCondElement,
						"predicate",
						"in");
				setAttribute(keyCondElement, "implied",
						"false");
				addChild(keyCondElement, selectorElement, null);
			}
		}
		// Only newNode is reported to the updater; the rule's children were added under it before
		// this call.
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		updater.added(newNode);
		this.postOperations = updater.update();
		endOperationSession();
		// The label is built from newNode, which may be the VRules wrapper rather than the rule.
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newNode));
		directEdit(vRule);
	}

	public void undo() {
		// Post operations are undone before the delete, the reverse of redo's order.
		if (this.postOperations != null)
			executeOperations(this.postOperations.second);
		delete(newNode);
		endOperationSession();
		select(source);
	}

	public void redo() {
		// newNode still holds its children from execute, so re-adding it under the same parent
		// restores the whole subtree.
		addChild(newNode, parent, null);
		if (this.postOperations != null)
			executeOperations(this.postOperations.first);
		endOperationSession();
		select(newNode);
	}

}
