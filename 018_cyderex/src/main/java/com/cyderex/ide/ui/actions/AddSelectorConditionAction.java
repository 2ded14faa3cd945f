package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.units.AddSelectorConditionCommand;
import com.cyderex.ide.units.UnitsImages;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IKeyCondition;
import com.cyderex.ide.units.core.IRelationshipRoleCondition;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

import org.apache.commons.lang.StringUtils;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for adding a condition to a selector
 */
public class AddSelectorConditionAction extends LazySelectionAction {

	private ISubUnitType conditionType;
	private IUnitPropertyHolder parentUnitType;

	public AddSelectorConditionAction(IWorkbenchPart part, ISubUnitType conditionType, IUnitPropertyHolder parentUnitType) {
		super(part);
		this.conditionType = conditionType;
		this.parentUnitType = parentUnitType;
		// The condition type's parent must be an ISelector, or this cast fails.
		ISelector selector = (ISelector) conditionType.getParent();
		StringBuffer text = new StringBuffer("Add ");
		// The text comes from the selector name. For example, "OrderSelector" gives prefix "Order"
		// and text "Add Order Key Condition". A name starting with "Selector" gives an empty
		// prefix and no extra space. A name without "Selector" is used whole.
		String prefix = StringUtils.substringBefore(selector.getElementName(), "Selector");
		if (!prefix.equals("")) {
			text.append(prefix);
			text.append(' ');
		}
		// Any other condition kind sets no image, and its text ends after the prefix and its
		// space.
		if (conditionType instanceof IKeyCondition) {
			text.append("Key Condition");
			setImageDescriptor(
					UnitsImages.getDescriptor(UnitsImages.Key.KEY_CONDITION));
		} else if (conditionType instanceof IAttributesCondition) {
			text.append("Attributes Condition");
			setImageDescriptor(UnitsImages
					.getDescriptor(UnitsImages.Key.ATTRIBUTES_CONDITION));
		} else if (conditionType instanceof IRelationshipRoleCondition) {
			text.append("Relationship Role Condition");
			setImageDescriptor(
					UnitsImages.getDescriptor(UnitsImages.Key.REL_ROLE_CONDITION));
		}
		setText(text.toString());
		setDescription(text.toString());
	}

	/**
	 * Only units and sub-units are accepted, and only when their resolved type is this action's
	 * parent type.
	 */
	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		IUnitPropertyHolder unitType = null;
		if (model instanceof IUnit) {
			unitType = UnitHelper.getUnitType(model);
		} else if (model instanceof ISubUnit) {
			unitType = UnitHelper.getSubUnitType((ISubUnit) model);
		} else {
			return false;
		}
		// This is an identity comparison, so it matches only the same type instance passed to the
		// constructor.
		if (unitType == parentUnitType) {
			return true;
		}
		return false;
	}

	public void run() {
		AddSelectorConditionCommand cmd = new AddSelectorConditionCommand(
				SelectionHelper.getModelElement(getSelection(), true), conditionType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);	
	}
}
