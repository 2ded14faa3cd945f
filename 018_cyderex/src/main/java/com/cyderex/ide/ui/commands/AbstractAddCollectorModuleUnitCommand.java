/*
 * Limits add commands for collector units to one selected element inside a ModuleView that accepts
 * this unit type, and only while the module view is not shown as the root model.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.core.operations.AbstractUnitClipboardHandler;
import com.cyderex.ide.ui.editors.ModuleViewSelectionHandler;

public abstract class AbstractAddCollectorModuleUnitCommand extends
		AbstractAddModuleUnitCommand {

	public AbstractAddCollectorModuleUnitCommand(String tagName) {
		super(tagName);
	}

	@Override
	public final boolean canExecute() {
		// Stored in the inherited source field before any check, so it is set even when the result
		// is false.
		source = getSingleSelectedModel();
		if (getSelection() != null && getSelection().size() == 1) {
			if (source.selectSingleElement("ancestor::ModuleView") == null)
				return false;
			if (!AbstractUnitClipboardHandler.isAvailableCollectorUnitFor(
					unitType.getName(), source))
				return false;
			if (ModuleViewSelectionHandler.isModuleViewAsRootModel()) {
				return false;
			}
            return true;
		}
		return false;
	}
}
