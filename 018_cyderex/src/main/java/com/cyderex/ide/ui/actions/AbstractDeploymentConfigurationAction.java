/*
 * Deprecated base for selection actions on a workbench part. It adds nothing beyond the
 * LazySelectionAction constructor.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;

import org.eclipse.ui.IWorkbenchPart;

/**
 * @deprecated
 */
@SuppressWarnings("nls")
@Deprecated
public abstract class AbstractDeploymentConfigurationAction
		extends
			LazySelectionAction {

	public AbstractDeploymentConfigurationAction(IWorkbenchPart part) {
		super(part);
	}
}
