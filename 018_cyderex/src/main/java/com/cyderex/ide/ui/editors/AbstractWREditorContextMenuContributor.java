/*
 * Builds an editor's context menu in a fixed order: first the subclass hook adds its entries, then
 * an "Open Generated Code" submenu, then a "Team" submenu. Each optional part can be switched off
 * by overriding its isEnable… method. Both submenus follow the same pattern: create the actions,
 * call update and setLocation, keep only the enabled ones, and add the submenu only if at least
 * one action remains. The team compare actions come from another bundle and are loaded by
 * reflection, so a missing bundle or class only drops that entry.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.AbstractMFContextMenuContributor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.actions.OpenSingleGeneratedCodeAction;
import com.cyderex.ide.ui.actions.OpenSingleGeneratedCodeAction.GeneratedCodeRef;
import com.cyderex.ide.ui.actions.SearchInLogAction;
import com.cyderex.ide.ui.actions.WRSynchronizeWithRepositoryAction;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

public abstract class AbstractWREditorContextMenuContributor
extends AbstractMFContextMenuContributor {

	public AbstractWREditorContextMenuContributor(
			IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	/**
	 * This method is final, so the order cannot change: subclass entries are added first and the
	 * two optional submenus after them. Subclasses extend the menu through the three-argument
	 * overload.
	 */
	public final void contributeToMenu(IMenuManager menu, Point location) {
		ISelection selection= getSelection();
		contributeToMenu(menu, location, selection);
		if (isEnableOpenGenCodeMenu())
			contributeToMenuWithOpenGenCode(menu, location);
		if (isEnableTeamMenu())
			contributeToMenuWithTeam(menu, location);
	}

	public void contributeToMenu(IMenuManager menu, Point location, ISelection selection) {
		// Do nothing.
		// For sub classes.
	}

	/**
	 * Returning false skips the generated-code submenu and also the search-in-log action that
	 * comes with it.
	 */
	protected boolean isEnableOpenGenCodeMenu() {
		return true;
	}

	/**
	 * One action is created for each transformer from getAllTransformers. An action is kept only
	 * if update() enables it for the current selection at this location.
	 */
	protected final void contributeToMenuWithOpenGenCode(IMenuManager menu, Point location) {
		List<Action> actions= new ArrayList<>();
	
		List<GeneratedCodeRef> allTr = OpenSingleGeneratedCodeAction.getAllTransformers();
		for (GeneratedCodeRef t : allTr) {
			OpenSingleGeneratedCodeAction opCodeAction = new OpenSingleGeneratedCodeAction(workbenchPart, t);
			opCodeAction.update();
			opCodeAction.setLocation(location);
			if (opCodeAction.isEnabled())
				actions.add(opCodeAction);
		}
		// With no enabled per-transformer action, the submenu, the "open all" action and the
		// search-in-log action are all left out.
		if (actions.isEmpty())
			return;

		// This action covers every transformer and goes at index 0, above the single ones. It is
		// only added when enabled, even though at least one single action already is.
		OpenSingleGeneratedCodeAction opAllCodesAction= new OpenSingleGeneratedCodeAction(workbenchPart, allTr);
		opAllCodesAction.update();
		opAllCodesAction.setLocation(location);
		if (opAllCodesAction.isEnabled())
			actions.add(0, opAllCodesAction);
		MenuManager subMenu= new MenuManager("Open Generated Code");
		for (Action action : actions)
			subMenu.add(action);
		menu.appendToGroup(GEFActionConstants.GROUP_REST, subMenu);

		// The search-in-log action goes directly into the main menu, not into the submenu, after
		// the submenu has been appended.
		SearchInLogAction searchInLogAction= new SearchInLogAction(workbenchPart);
		searchInLogAction.update();
		menu.appendToGroup(GEFActionConstants.GROUP_REST, searchInLogAction);
	}

	protected boolean isEnableTeamMenu() {
		return true;
	}

	/**
	 * The synchronize action is always a candidate. The three compare actions are optional and are
	 * loaded from the compare bundle by class name.
	 */
	protected final void contributeToMenuWithTeam(IMenuManager menu, Point location) {
		List<LazySelectionAction> teamActions= new ArrayList<>();
		teamActions.add(new WRSynchronizeWithRepositoryAction(workbenchPart));
		for (String actionClassName : new String[] { 
				"WRCompareWithLatestFromRepositoryAction", 
				"WRCompareWithHistoryAction",
				"WRCompareWithAnotherBranchOrVersionAction" }) {
			try {
                // Platform.getBundle returns null when the bundle is not installed. The loadClass
                // call that follows then throws, and the catch below logs the error and moves on
                // to the next class name.
                Bundle bundle= Platform.getBundle("com.cyderex.ide.ui.compare");
                Class clazz= bundle.loadClass("com.cyderex.ide.ui.compare.actions."+actionClassName);
                Constructor constructor= clazz.getConstructor(IWorkbenchPart.class);
				// The class must have a public constructor taking an IWorkbenchPart and must be a
				// LazySelectionAction. Otherwise the exception is logged and that entry is
				// skipped.
				LazySelectionAction lazySelectionAction= (LazySelectionAction)constructor.newInstance(workbenchPart);
				if (lazySelectionAction != null)
					teamActions.add(lazySelectionAction);
			} catch (Throwable e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			}
		}
		// An explicit iterator is used so that disabled actions can be removed safely while the
		// list is traversed. Enablement is only known after update() and setLocation.
		for (Iterator<LazySelectionAction> i= teamActions.iterator(); i.hasNext(); ) {
			LazySelectionAction teamAction= i.next();
			teamAction.update();
			teamAction.setLocation(location);
			if (!teamAction.isEnabled())
				i.remove();
		}
		if (teamActions.isEmpty())
			return;
    	MenuManager teamSubMenu= new MenuManager("Team");
    	for (Action teamAction : teamActions)
    		teamSubMenu.add(teamAction);
    	menu.appendToGroup(GEFActionConstants.GROUP_REST, teamSubMenu);
	}

}
