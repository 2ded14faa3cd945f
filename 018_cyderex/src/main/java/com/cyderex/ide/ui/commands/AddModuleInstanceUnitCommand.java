package com.cyderex.ide.ui.commands;

import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

public final class AddModuleInstanceUnitCommand extends AbstractAddModuleUnitCommand {

	/**
	 * Both constants are resolved from the unit model when the class loads. ID_PREFIX reads
	 * MODULE_INSTANCE_UNIT_TYPE, so their order must stay; both are null when no unit definition
	 * holds the type (the command can't execute then).
	 */
	public static final IUnitType MODULE_INSTANCE_UNIT_TYPE = UnitsPlugin.getUnitModel().getUnitType("ModuleInstanceUnit", null);
	public static final String ID_PREFIX = MODULE_INSTANCE_UNIT_TYPE != null ? MODULE_INSTANCE_UNIT_TYPE.getIdPrefix() : null;
	
	/**
	 * modelId is ignored, and the unit type name is passed instead.
	 */
	public AddModuleInstanceUnitCommand(String modelId) {
		super("ModuleInstanceUnit");
	}

	@Override
	public boolean canExecute() {
		// not available when a module view is the root model
		if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
			return false;
		}
		return super.canExecute();
	}
	
}
