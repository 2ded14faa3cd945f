package com.cyderex.ide.ui.actions;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.commands.units.AddSubUnitCommand;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitModel;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action that adds a sub-sub-unit to a sub-unit.
 */
public final class AddSubSubUnitAction extends LazySelectionAction {
	
	private IUnitModel unitModel;
	private ISubUnitType parentSubUnitType;
	private ISubUnitType subSubUnitType;

	/**
	 * Constructs a new {@code AddSubSubUnitAction} action.
	 * 
	 * @param part - The action work bench part
	 */
	public AddSubSubUnitAction(IWorkbenchPart part,
			ISubUnitType subSubUnitType, ISubUnitType parentSubUnitType) {
		super(part);
		this.subSubUnitType = subSubUnitType;
		this.parentSubUnitType = parentSubUnitType;
		this.unitModel = UnitsPlugin.getUnitModel();
		setText("Add " + subSubUnitType.getLabel());
		setDescription("Add " + subSubUnitType.getLabel());
		setImageDescriptor(subSubUnitType.getIconDescriptor());
	}

	protected final boolean calculateEnabled() {
		IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
		if (!(elem instanceof ISubUnit)) {
			return false;			
		}		
		// The selected sub-unit is matched to its type by name path. A null or empty path leaves
		// the action disabled.
		String path = UnitHelper.getNamePath(elem);
		if (!Strings.isNullOrEmpty(path)) {
			// The lookup also covers the projects referenced by the element's root, so sub-unit
			// types defined there resolve too.
			ISubUnitType subUnitType = unitModel.getSubUnitTypeByNamePath(path,
					MFPlugin.getDefault().getReferencedProjects(
							elem.getRootElement()));
			// This is an identity comparison with the parent sub-unit type passed to the
			// constructor.
			if (subUnitType == parentSubUnitType) {
				return true;
			}
		}
		return false;
	}

	public void run() {
		// The cast relies on calculateEnabled having accepted an ISubUnit selection.
		AddSubUnitCommand cmd = new AddSubUnitCommand((ISubUnit)
				SelectionHelper.getModelElement(getSelection(), true),
				subSubUnitType);
		cmd.setEditor((MFGraphEditor) getWorkbenchPart());
		getWorkbenchPart().getAdapter(CommandStack.class)
				.execute(cmd);
	}
}
