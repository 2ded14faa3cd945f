/*
 * Shared step for commands that add plugin-defined model elements: for each unit property of a new
 * element, an auto-preloading property item fills the element, and the same runs recursively on
 * every child element.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.ui.properties.units.IAutoPreloadingElement;
import com.cyderex.ide.ui.properties.units.IUnitPropertyItem;
import com.cyderex.ide.ui.properties.units.UnitPropertyItemFactory;
import com.cyderex.ide.units.core.IUnitProperty;
import com.cyderex.ide.units.core.IUnitPropertyHolder;

abstract class AbstractAddPluginUnitCommand extends SelectionCommand {

	public AbstractAddPluginUnitCommand(String modelId) {
		super(modelId);
	}

	protected final void fillNewElement(IMFElement newElement) {
		IUnitPropertyHolder unitPropertyHolder = UnitHelper.getUnitPropertyHolder(newElement);
		// Elements without a unit property holder are skipped, and because of this early return
		// their children are not visited either.
		if(unitPropertyHolder==null) return;		
		for (IUnitProperty prop : unitPropertyHolder.getProperties()) {
			IUnitPropertyItem propItem = UnitPropertyItemFactory.createPropertyItem(prop, 20);
			if (propItem instanceof IAutoPreloadingElement) {
				((IAutoPreloadingElement)propItem).fill(newElement);
			}
		}
		for (IMFElement child : newElement.selectElements("*")) {
			fillNewElement(child);
		}
	}

}
