/*
 * Passes the input collector unit type name to the shared collector command and exposes its unit
 * type and parameter subunit type as constants.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

public final class AddInputCollectorUnitCommand extends
		AbstractAddCollectorModuleUnitCommand {

	/**
	 * Looked up once, when the class is initialized.
	 */
	public static final IUnitType UNIT_TYPE = UnitsPlugin.getUnitModel()
			.getUnitType("InputCollectorUnit", null);

	public static final ISubUnitType SUBUNIT_TYPE = UnitsPlugin
			.getUnitModel().getSubUnitTypeByNamePath(
					"InputCollectorUnit/InputCollectorParameter", null);

	public AddInputCollectorUnitCommand(String modelId) {
		super("InputCollectorUnit");
	}
}
