/*
 * Builds add actions for validation rules by walking each rule from ComponentsCore and its
 * sub-element tree depth first. A selector sub-element adds three condition actions: key,
 * attributes and relationship role. Each other sub-element becomes an add-sub-element action for
 * its container, created after all the container's children have been visited. A container that is
 * itself a sub-element also gets one action per resolved sub-element reference. Ids take the form
 * AddSubVRuleAction.N, with N taken from the instance counter.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.actions.ISelectionActionFactory;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class VRuleActionFactory implements ISelectionActionFactory {

	private static final String ACTION_BASE_KEY = AddSubVRuleAction.class.getSimpleName() + '.';

	/**
	 * Starts at 1 and is only incremented, so a second createActions call on the same factory
	 * continues the numbering instead of restarting it.
	 */
	private int index = 1;
	
	public List<SelectionAction> createActions(IWorkbenchPart part) {
		List<SelectionAction> actions = new ArrayList<SelectionAction>();
		for (IValidationRule vRule : ComponentsCore.getDefault().getValidationRules())
			addSubActions(part, vRule, actions);
		return actions;
	}

	private void addSubActions(IWorkbenchPart part, IValidationContainer vContainer, List<SelectionAction> actions) {
		List<ISubElement> otherSubElements = Lists.newArrayList();
		for (ISubElement subElem : vContainer.getSubElementList()) {
			if (subElem instanceof ISelector) {
				ISelector selector = (ISelector) subElem;
				SelectionAction sa = new AddVRuleSelectorConditionAction(part, selector.getKeyCondition(), vContainer);
				sa.setId(ACTION_BASE_KEY + index);
				actions.add(sa);
				index++;
				sa = new AddVRuleSelectorConditionAction(part, selector.getAttributesCondition(), vContainer); 
				sa.setId(ACTION_BASE_KEY + index);
				actions.add(sa);
				index++;
				sa = new AddVRuleSelectorConditionAction(part, selector.getRelationshipRoleCondition(), vContainer);
				sa.setId(ACTION_BASE_KEY + index);
				actions.add(sa);
				index++;
			} else {
				otherSubElements.add(subElem);
			}
			// Recursion covers selectors and other sub-elements alike, so nested actions are
			// numbered before this container's deferred actions below.
			addSubActions(part, subElem, actions);
		}
		// Example, with no references: a rule with children S (a selector without children) and E
		// (no children) gives S's three conditions ids .1 to .3, then E's action .4.
		for (ISubElement subElement : otherSubElements) {
			AddSubVRuleAction sa = new AddSubVRuleAction(part, subElement, vContainer);
			sa.setId(ACTION_BASE_KEY + index);
			actions.add(sa);
			index++;
		}
		// add actions for sub element references
		if (vContainer instanceof ISubElement) {
			for (ISubElementReference subElemRef : ((ISubElement) vContainer).getSubElementReferenceList()) {
				ISubElement refSubElement = subElemRef.getReferencedSubElement();
				// A reference whose target does not resolve is skipped and uses no index.
				if (refSubElement == null)
					continue;
				AddSubVRuleAction sa = new AddSubVRuleAction(part, refSubElement, vContainer);
				sa.setId(ACTION_BASE_KEY + index);
				actions.add(sa);
				index++;
			}
		}
	}

}
