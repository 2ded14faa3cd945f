package com.cyderex.commons.mf.ui.viewers;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelection;

/**
 * What an editor adds to, and how it orders, the context menu of its viewers.
 */
public interface IMFContextMenuContributor {

	/**
	 * Whether the viewer offers a context menu at all.
	 */
	boolean isAvailableContextMenu();

	/**
	 * Whether the action belongs in the menu for the current selection.
	 */
	boolean isAvailableForCurrentSelection(IAction action);

	/**
	 * Adds the editor's own entries to the menu opened at the location.
	 */
	void contributeToMenu(IMenuManager menu, Point location);

	/**
	 * Orders the actions of a menu group for the selection.
	 */
	void sortActions(List<IAction> actions, String groupName, ISelection currentSelection);

	/**
	 * Whether the menu is laid out in submenus by group rather than flat.
	 */
	boolean useNewMode();
}
