/*
 * Add-unit command base whose unit type is looked up by tag name in the units plugin's model.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.ui.commands.units.AddUnitCommand;
import com.cyderex.ide.units.UnitsPlugin;

public abstract class AbstractAddModuleUnitCommand extends AddUnitCommand {
	public AbstractAddModuleUnitCommand(String tagName) {
		super(UnitsPlugin.getUnitModel().getUnitType(tagName, null));
	}
}
