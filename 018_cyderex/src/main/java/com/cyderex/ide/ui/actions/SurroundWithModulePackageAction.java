package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IModulePackage;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Wraps the selection in a new Module Package.
 */
public class SurroundWithModulePackageAction extends WebMLSurroundWithElementAction {

	public SurroundWithModulePackageAction(IWorkbenchPart part) {
		super(part, IModulePackage.class, "Module Package");
	}
}
