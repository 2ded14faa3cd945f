package com.cyderex.ide.ui.commands;

import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

/**
 * Add OK Collector unit command for modules
 */
public final class AddOKCollectorUnitCommand extends AbstractAddCollectorModuleUnitCommand {
	
	/** The unit type */
	public final static IUnitType UNIT_TYPE = UnitsPlugin.getUnitModel().getUnitType("OKCollectorUnit", null);

	/** The output collector parameter subunit type */
	public final static ISubUnitType SUBUNIT_TYPE = UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath("OKCollectorUnit/OutputCollectorParameter", null);
	
	/**
	 * Constructor
	 * 
	 * @param modelId
	 *            not used
	 */
	public AddOKCollectorUnitCommand(String modelId) {
		// The superclass receives the unit type name, the same name UNIT_TYPE and SUBUNIT_TYPE are
		// looked up by.
		super("OKCollectorUnit");
	}
}
