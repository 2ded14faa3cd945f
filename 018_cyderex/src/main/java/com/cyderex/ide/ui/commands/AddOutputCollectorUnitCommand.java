/*
 * Adds an output collector unit by passing the unit type name "OutputCollectorUnit" to the shared
 * collector-unit command base.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

public final class AddOutputCollectorUnitCommand extends AbstractAddCollectorModuleUnitCommand {
	
	/**
	 * The unit type and its parameter subunit type are resolved once, when the class loads, by
	 * name and by name path.
	 */
	public static final IUnitType UNIT_TYPE = UnitsPlugin.getUnitModel().getUnitType("OutputCollectorUnit", null);
	public static final ISubUnitType SUBUNIT_TYPE = UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath("OutputCollectorUnit/OutputCollectorParameter", null);
	
	public AddOutputCollectorUnitCommand(String modelId) {
		super("OutputCollectorUnit");
	}

}
