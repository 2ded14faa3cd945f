/*
 * Adds one kind of condition, key, attributes or relationship role, to a validation rule selector.
 * Each instance is bound to one condition sub-element and one validation container at
 * construction. The constructor derives the menu text and icon from the condition type and its
 * parent selector's name. The action is enabled only while the selected element resolves to that
 * same container. run then executes an AddVRuleSelectorConditionCommand for the selected element
 * and the bound sub-element.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.IKeyCondition;
import com.cyderex.ide.components.core.model.validation.IRelationshipRoleCondition;
import com.cyderex.ide.components.core.model.validation.ISelector;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.ui.commands.AddVRuleSelectorConditionCommand;
import com.cyderex.ide.units.UnitsImages;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

public class AddVRuleSelectorConditionAction extends LazySelectionAction {

	private ISubElement conditionSubElement;

	private IValidationContainer validationContainer;

	public AddVRuleSelectorConditionAction(IWorkbenchPart part,
			ISubElement conditionSubElement,
			IValidationContainer validationContainer) {
		super(part);
		this.conditionSubElement = conditionSubElement;
		this.validationContainer = validationContainer;
		// The condition sub-element's parent must be an ISelector, or this cast throws
		// ClassCastException.
		ISelector selector = (ISelector) conditionSubElement.getParentElement();
		StringBuffer text = new StringBuffer("Add ");
		// Commons Lang returns the whole name when "Selector" is absent. Example: "EntitySelector"
		// gives "Entity", so the text is "Add Entity Key Condition". A name of exactly "Selector"
		// gives an empty prefix and "Add Key Condition".
		String prefix = StringUtils.substringBefore(selector.getElementName(),
				"Selector");
		if (!prefix.equals("")) {
			text.append(prefix).append(' ');
		}

		// If the sub-element matches none of the three condition types, the text stays "Add " plus
		// the prefix and no icon is set.
		if (conditionSubElement instanceof IKeyCondition) {
			text.append("Key Condition");
			setImageDescriptor(UnitsImages
					.getDescriptor(UnitsImages.Key.KEY_CONDITION));
		} else if (conditionSubElement instanceof IAttributesCondition) {
			text.append("Attributes Condition");
			setImageDescriptor(UnitsImages
					.getDescriptor(UnitsImages.Key.ATTRIBUTES_CONDITION));
		} else if (conditionSubElement instanceof IRelationshipRoleCondition) {
			text.append("Relationship Role Condition");
			setImageDescriptor(UnitsImages
					.getDescriptor(UnitsImages.Key.REL_ROLE_CONDITION));
		}
		setText(text.toString());
		setDescription(text.toString());
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IAbstractVRuleElement))
			return false;
		IValidationContainer currentValidationContainer = VRuleHelper
				.getValidationContainer((IAbstractVRuleElement) model);
		// This is an identity comparison, so an equal but different container instance leaves the
		// action disabled.
		if (currentValidationContainer == validationContainer)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public void run() {
		// The cast matches the IAbstractVRuleElement check performed in calculateEnabled.
		AddVRuleSelectorConditionCommand cmd = new AddVRuleSelectorConditionCommand(
				(IAbstractVRuleElement) SelectionHelper.getModelElement(getSelection(), true),
				conditionSubElement);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
