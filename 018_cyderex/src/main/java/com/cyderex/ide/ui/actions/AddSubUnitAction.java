package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.ui.commands.units.AddSubUnitCommand;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adds a sub-unit of one fixed type to a selected unit whose type is the given parent unit type.
 */
public final class AddSubUnitAction extends LazySelectionAction {

	private ISubUnitType subUnitType;
	private IUnitType parentUnitType;

	public AddSubUnitAction(IWorkbenchPart part, ISubUnitType subUnitType, IUnitType parentUnitType) {
		super(part);
		this.subUnitType = subUnitType;
		this.parentUnitType = parentUnitType;
		setText("Add " + subUnitType.getLabel());
		setDescription("Add " + subUnitType.getLabel());
		setImageDescriptor(subUnitType.getIconDescriptor());
	}

	@Override
	protected boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IUnit)) {
			return false;
		}
		IUnit unit = (IUnit) model;
		IUnitType unitType = UnitHelper.getUnitType(unit);
		// This is an identity comparison, so only the exact parent type instance enables the
		// action.
		if (unitType == parentUnitType) {
			if (subUnitType.isMultipleCardinality()) {
				return true;
			} else {
				// a single-cardinality sub-unit can be added only if none exists yet
				String expr = subUnitType.getElementName();
				if (unit.selectSingleElement(expr) == null) {
					return true;
				}
				return false;
			}
		} else {
			return false;
		}
	}

	public void run() {
		AddSubUnitCommand cmd = new AddSubUnitCommand((IUnit) SelectionHelper.getModelElement(getSelection(), true),
				subUnitType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
	}
}
