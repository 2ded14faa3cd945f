/*
 * Base for commands that add a child to a module package or module view: execution and
 * pre-execution are allowed only when exactly one element is selected and it has one of these two
 * types.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;

abstract class AbstractAddModulePackageChildCommand extends SelectionCommand {

	public AbstractAddModulePackageChildCommand(String modelId) {
		super(modelId);
	}

	public final boolean canPreExecute() {
		return canExecute();
	}

	public final boolean canExecute() {
		IMFElement model = getSingleSelectedModel();
		if (getSelection() != null && getSelection().size() == 1) {
			if (model instanceof IModulePackage
					|| model instanceof IModuleView)
				return true;
		}
		return false;
	}
}
