package com.cyderex.commons.eclipse.ui.widgets;

import org.eclipse.jface.action.IMenuManager;

/**
 * An interface to implemented whenever you want to contribute your own
 * {@link IMenuManager}  to widgets context menu.
 */
public interface IContextMenuProvider {

	/**
	 * Fills the specified menu manager with your menu contributions.
	 */
	public void fillContextMenu(IMenuManager menu);
	
}
