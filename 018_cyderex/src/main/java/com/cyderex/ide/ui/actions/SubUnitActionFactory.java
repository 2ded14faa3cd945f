/*
 * Builds the selection actions that add sub-units, walking every unit type of every unit project.
 * For each selector among a type's sub-unit types it adds three condition actions: key, attributes
 * and relationship role. Each other sub-unit type gets an add action unless its element name is an
 * old validation rule tag. Nested sub-unit types and referenced sub-unit types are visited
 * recursively and get AddSubSubUnitAction instances. All ids come from one counter field,
 * "subUnitAction" plus index, which is shared by the helpers and never reset between calls.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.ISelectionActionFactory;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.ISubUnitTypeReference;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.core.IUnitPropertyHolder;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class SubUnitActionFactory implements ISelectionActionFactory {

	/**
	 * Because the counter persists, a second createActions call continues the numbering where the
	 * first stopped.
	 */
	private int index = 1;

	public List<SelectionAction> createActions(IWorkbenchPart part) {
		List<SelectionAction> actions = new ArrayList<SelectionAction>();
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel()
				.getUnitProjects(null)) {

			for (IUnitType unitType : unitProject.getUnitTypes()) {
				addSelectorConditions(part, unitType, actions);
				for (ISubUnitType subUnitType : unitType.getSubUnitTypes()) {
					// Selectors get no add action of their own here. Their condition actions come
					// from addSelectorConditions on the owning type.
					if (!(subUnitType instanceof ISelector)) {
						if (AddOldValidationRuleAction.OLD_VALIDATION_RULE_TAGS
								.contains(subUnitType.getElementName())) {
							// Skipping here also skips the recursion on the next lines, so the
							// nested types of an old validation rule are not visited at this
							// level.
							continue;
						}

						AddSubUnitAction action = new AddSubUnitAction(part,
								subUnitType, unitType);
						action.setId("subUnitAction" + index);
						actions.add(action);
						index++;
					}
					addSubSubUnitActions(part, subUnitType, actions);
				}
			}
		}
		return actions;
	}

	private void addSelectorConditions(IWorkbenchPart part,
			IUnitPropertyHolder unitPropertyHolder,
			List<SelectionAction> actions) {
		// The instanceof predicate keeps only the selectors among the sub-unit types.
		Collection selectors = CollectionUtils.select(unitPropertyHolder.getSubUnitTypes(), PredicateUtils.instanceofPredicate(ISelector.class));
		for (Iterator i = selectors.iterator(); i.hasNext();) {
			ISelector sel = (ISelector) i.next();
			// Each selector yields three consecutive ids. Two selectors, for example, consume six
			// index values.
			AddSelectorConditionAction keyCondAction = new AddSelectorConditionAction(
					part, sel.getSubUnitType("KeyCondition"),
					unitPropertyHolder);
			keyCondAction.setId("subUnitAction" + index);
			actions.add(keyCondAction);
			index++;

			AddSelectorConditionAction attsCondAction = new AddSelectorConditionAction(
					part, sel.getSubUnitType("AttributesCondition"),
					unitPropertyHolder);
			attsCondAction.setId("subUnitAction" + index);
			actions.add(attsCondAction);
			index++;

			AddSelectorConditionAction roleCondAction = new AddSelectorConditionAction(
					part, sel.getSubUnitType("RelationshipRoleCondition"),
					unitPropertyHolder);
			roleCondAction.setId("subUnitAction" + index);
			actions.add(roleCondAction);
			index++;

		}
	}

	private void addSubSubUnitActions(IWorkbenchPart part,
			ISubUnitType subUnitType, List<SelectionAction> actions) {
		// This call covers selectors nested directly under a sub-unit type.
		addSelectorConditions(part, subUnitType, actions);

		for (ISubUnitType subSubUnitType : subUnitType.getSubUnitTypes()) {
			if (!(subSubUnitType instanceof ISelector)
					&& !AddOldValidationRuleAction.OLD_VALIDATION_RULE_TAGS
					.contains(subSubUnitType.getElementName())) {
				AddSubSubUnitAction action = new AddSubSubUnitAction(part,
						subSubUnitType, subUnitType);
				action.setId("subUnitAction" + index);
				actions.add(action);
				index++;
			}
			// Recursion continues even for skipped old validation rule types, unlike the top level
			// in createActions.
			addSubSubUnitActions(part, subSubUnitType, actions);
		}

		// References each yield an action when they resolve to a non-null type, but they are not
		// recursed into.
		for (ISubUnitTypeReference ref : subUnitType.getSubUnitTypeReferences()) {
			ISubUnitType refSubUnitType = ref.getReferencedSubUnitType();
			if (refSubUnitType != null) {
				AddSubSubUnitAction action = new AddSubSubUnitAction(part,
						refSubUnitType, subUnitType);
				action.setId("subUnitAction" + index);
				actions.add(action);
				index++;
			}
		}
	}
}
