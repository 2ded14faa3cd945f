/*
 * Adds a condition element, described by conditionSubElement, under the matching selector of a
 * validation rule element, and creates that selector first when the rule has none. The constructor
 * fixes the parent and the addSelector choice once. execute builds the elements, reports newElem
 * (the new selector or the bare condition) to the model updater and keeps the post operations.
 * undo deletes newElem and redo re-adds it under the same parent. addDefaultProperties writes
 * default attribute values and can preset a role reference for relationship role conditions.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleCondition;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class AddVRuleSelectorConditionCommand extends
		AbstractMFCommand {

	private IMFElement parent;

	private IAbstractVRuleElement vRuleElement;

	private IMFElement newElem;

	/**
	 * Always the condition, even when newElem is the new selector that contains it.
	 */
	private IMFElement elemToSelect;

	private ISelector selType;

	private ISubElement conditionSubElement;

	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	private boolean addSelector;

	public AddVRuleSelectorConditionCommand(
			IAbstractVRuleElement vRuleElement, ISubElement conditionSubElement) {
		super(vRuleElement);
		this.vRuleElement = vRuleElement;
		this.conditionSubElement = conditionSubElement;
		// The parent element of the condition sub element is assumed to be the selector
		// definition, and the cast fails otherwise.
		this.selType = (ISelector) conditionSubElement.getParentElement();
		IMFElement sel = vRuleElement.selectSingleElement(selType
				.getElementName());
		if (sel != null) {
			this.parent = sel;
			this.addSelector = false;
		} else {
			this.parent = vRuleElement;
			this.addSelector = true;
		}
	}

	public final void execute() {
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		if (addSelector) {
			newElem = createGenericElement(ISubVRule.class,
					selType.getElementName(), "webml");
			Pair<String, Integer> id = parent.getRootElement().getIdProvider()
					.getFirstFreeId(parent.valueOf("@id"),
							selType.getNormalizedIdPrefix(), null, true);
			setAttribute(newElem, "id", id.first);
			addDefaultProperties(newElem, selType);
			// The selector is attached and given its id before addCondition runs, because the
			// condition's id is derived from the selector's id.
			addChild(newElem, parent, null);
			elemToSelect = addCondition(newElem);
		} else {
			newElem = elemToSelect = addCondition(parent);
		}
		updater.added(newElem);
		this.postOperations = updater.update();
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElem));
		directEdit(elemToSelect);
	}

	private IMFElement addCondition(IMFElement selector) {
		IMFElement cond = createGenericElement(ISubVRule.class,
				conditionSubElement.getElementName(),
				getModelId());
		// Unlike the selector, this uses the plain id and name prefixes rather than the normalized
		// ones; id.second becomes the name suffix.
		Pair<String, Integer> id = selector.getRootElement().getIdProvider()
				.getFirstFreeId(selector.valueOf("@id"),
						conditionSubElement.getIdPrefix(), null, true);
		setAttribute(cond, "id", id.first);
		setAttribute(cond, "name",
				conditionSubElement.getNamePrefix() + id.second);
		addDefaultProperties(cond, conditionSubElement);
		addChild(cond, selector, null);
		return cond;
	}

	private void addDefaultProperties(IMFElement elem, ISubElement subElement) {
		for (IValidationProperty prop : subElement.getPropertyList()) {
			String attrName = prop.valueOf("@attributeName");
			String defaultValue = prop
					.valueOf("@defaultValue");
			// A value is written only when both the default value and the attribute name are
			// non-empty.
			if (!defaultValue.equals("") && !attrName.equals(""))
				setAttribute(elem, attrName, defaultValue);
			// The type test is on the command's condition sub element, so it holds for both the
			// selector call and the condition call.
			if (conditionSubElement instanceof IRelationshipRoleCondition
					&& "role".equals(attrName)) {
				// The entity is found through the rule element's "entity" attribute. The role is
				// preset only when that entity has exactly one incoming role; zero or several
				// leave the default.
				IMFElement refElem = vRuleElement.getElementById(vRuleElement
						.valueOf("@entity"));
				if (refElem instanceof IEntity) {
					List<IRelationshipRole> roles = DataModelHelper
							.getAllIncomingRelationshipRoles((IEntity) refElem);
					if (roles.size() == 1)
						setAttribute(elem, "role", roles.get(0).valueOf(
								"@id"));
				}
			}
		}
	}

	public final void undo() {
		// Post operations are undone before newElem is deleted; selection then returns to the
		// parent.
		if (this.postOperations != null)
			executeOperations(this.postOperations.second);
		delete(newElem);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		// newElem keeps any condition added inside it, so re-adding it restores the selector and
		// condition together.
		addChild(newElem, parent, null);
		if (this.postOperations != null)
			executeOperations(this.postOperations.first);
		endOperationSession();
		select(elemToSelect);
	}

}
