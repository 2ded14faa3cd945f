/*
 * Base for action groups bound to one explorer view. makeActions runs inside this constructor, so
 * overrides run before subclass field initializers and constructor bodies and can rely only on the
 * view.
 */
package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionGroup;

public abstract class MFExplorerActionGroup extends ActionGroup {
	
	private MFExplorerView view;

	public MFExplorerActionGroup(MFExplorerView view) {
		this.view = view;
		makeActions();
	}
	
	protected MFExplorerView getExplorerView() {
		return view;
	}

	protected abstract void makeActions();
	
	public IAction getActionById(String actionId) {
		return null;
	}

}
