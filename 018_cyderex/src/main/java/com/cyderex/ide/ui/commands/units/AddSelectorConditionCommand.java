/*
 * A GEF command that adds a selector condition to a unit in one model session, creating the
 * enclosing selector first when the unit has none. The constructor fixes the parent and whether a
 * selector is made. execute builds the elements, lets the model updater derive follow-up
 * operations, and keeps them for undo and redo. Undo and redo move only the topmost new element,
 * so a created selector carries its condition with it.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DataModelHelper;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationshipRole;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitProperty;

import java.util.List;

/**
 * Adds a condition of the given type under the unit's (or sub-unit's) selector of the
 * condition's selector type. When the element has no such selector yet, it creates the selector
 * as well. The new elements take the default values of their types' properties.
 */
public final class AddSelectorConditionCommand extends AbstractMFCommand {

	private final IMFElement unit;
	private final ISubUnitType conditionType;
	private final ISelector selectorType;
	private final IMFElement parent;
	private final boolean addSelector;
	/**
	 * This is the topmost added element: the new selector when one was created, otherwise the
	 * condition. Undo removes it and redo re-attaches it.
	 */
	private IMFElement newElem;
	/**
	 * Always the new condition, which is opened for direct editing and selected on redo.
	 */
	private IMFElement elemToSelect;
	/**
	 * Comes from updater.update(): first is replayed on redo and second on undo.
	 */
	private Pair<List<IMFOperation>, List<IMFOperation>> postOperations;

	/**
	 * The condition type's parent must be a selector type. Whether the selector is created is
	 * decided from the model as it is when the command is built.
	 */
	public AddSelectorConditionCommand(IMFElement unit, ISubUnitType conditionType) {
		super(unit);
		this.unit = unit;
		this.conditionType = conditionType;
		this.selectorType = (ISelector) conditionType.getParent();
		IMFElement selector = unit.selectSingleElement(selectorType.getElementName());
		this.addSelector = selector == null;
		// Without a selector the unit itself is the parent, and execute creates the selector
		// beneath it.
		this.parent = selector != null ? selector : unit;
	}

	public final void execute() {
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		if (addSelector) {
			newElem = createGenericElement(ISubUnit.class, selectorType.getElementName(), getModelId());
			Pair<String, Integer> id = parent.getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"),
					selectorType.getIdPrefix(), null, true);
			setAttribute(newElem, "id", id.first);
			// The selector gets an id and defaults but, unlike the condition, no name.
			addDefaultProperties(newElem, selectorType);
			addChild(newElem, parent, null);
			elemToSelect = addCondition(newElem);
		} else {
			newElem = elemToSelect = addCondition(parent);
		}
		updater.added(newElem);
		this.postOperations = updater.update();
		endOperationSession();
		setLabel("Add " + conditionType.getLabel());
		directEdit(elemToSelect);
	}

	private IMFElement addCondition(IMFElement selector) {
		IMFElement cond = createGenericElement(ISubUnit.class, conditionType.getElementName(), getModelId());
		Pair<String, Integer> id = selector.getRootElement().getIdProvider().getFirstFreeId(selector.valueOf("@id"),
				conditionType.getIdPrefix(), null, true);
		setAttribute(cond, "id", id.first);
		// The name reuses the id's number, so a prefix "P" with number 2 gives "P2".
		setAttribute(cond, "name", conditionType.getNamePrefix() + id.second);
		addDefaultProperties(cond, conditionType);
		addChild(cond, selector, null);
		return cond;
	}

	/**
	 * Sets the non-empty defaults of the type's properties. A relationship role condition of a
	 * unit whose entity has exactly one incoming role takes that role.
	 */
	private void addDefaultProperties(IMFElement elem, ISubUnitType type) {
		for (IUnitProperty prop : type.getProperties()) {
			String attrName = prop.get("attributeName");
			String defaultValue = prop.get("defaultValue");
			if (!defaultValue.equals("") && !attrName.equals("")) {
				setAttribute(elem, attrName, defaultValue);
			}
			// This runs after the default was set, so a single incoming role overrides it, while
			// zero or several roles leave the default. The entity is always read from the
			// command's unit.
			if (type instanceof IRelationshipRoleCondition && "role".equals(attrName)) {
				IMFElement refElem = unit.getElementById(unit.valueOf("@entity"));
				if (refElem instanceof IEntity) {
					List<IRelationshipRole> roles = DataModelHelper.getAllIncomingRelationshipRoles((IEntity) refElem);
					if (roles.size() == 1) {
						setAttribute(elem, "role", roles.get(0).valueOf("@id"));
					}
				}
			}
		}
	}

	public final void undo() {
		if (this.postOperations != null) {
			// Follow-up operations are reversed first, while the new element is still in the
			// model.
			executeOperations(this.postOperations.second);
		}
		delete(newElem);
		endOperationSession();
		select(parent);
	}

	public final void redo() {
		addChild(newElem, parent, null);
		if (this.postOperations != null) {
			// This mirrors undo: the element is back in place before the follow-ups replay.
			executeOperations(this.postOperations.first);
		}
		endOperationSession();
		select(elemToSelect);
	}
}
