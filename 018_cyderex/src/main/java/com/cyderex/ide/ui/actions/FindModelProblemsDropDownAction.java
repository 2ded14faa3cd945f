/*
 * Builds a toolbar drop-down of problem-finding actions whose button runs whichever child action
 * is currently on top. The three children are created lazily, on the first menu request or the
 * first run, with the model action on top. The model and layout actions receive this object, so
 * they can change the top action through setTopAction, which also copies their text, description
 * and image onto the button. run(String) and runImmediately(String) pick a child by query name
 * instead; the immediate path logs any IOException to the plugin log rather than throwing it.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;

public class FindModelProblemsDropDownAction extends AbstractFindProblemsAction implements IMenuCreator {
	private Menu menu;
	/**
	 * Positions are fixed by createActions: 0 is model, 1 is layout and 2 is clear, and
	 * run(String, boolean) looks children up by these indexes.
	 */
	private List<AbstractFindProblemsAction> actions;
	private IAction topAction;

	public FindModelProblemsDropDownAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		this.setMenuCreator(this);
	}
	
	private void createActions() {
		actions = new ArrayList<AbstractFindProblemsAction>(3);
		actions.add(new FindModelProblemsAction(getWorkbenchPart(), this));
		topAction = actions.get(0);
		actions.add(new FindLayoutProblemsAction(getWorkbenchPart(), this));
		actions.add(new ClearProblemsAction(getWorkbenchPart()));
	}

	public Menu getMenu(Control parent) {
		// The previous menu is disposed before a new one is built, so at most one menu from this
		// drop-down is alive at a time.
		if (menu != null)
			menu.dispose();
		if (actions == null)
			createActions();
		menu = new Menu(parent);
		for (IAction action : actions) {
			addActionToMenu(menu, action);
		}
		return menu;
	}

	public Menu getMenu(Menu parent) {
		return null;
	}

	private void addActionToMenu(Menu parent, IAction action) {
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(parent, -1);
	}
	
	public void run() {
		if (actions == null)
			createActions();
		// Before any child has called setTopAction, this runs the model action chosen in
		// createActions.
		topAction.run();
	}

	public final void runImmediately(String queryType) {
		run(queryType, true);
	}
	
	public final void run(String queryType) {
		run(queryType, false);
	}

	private final void run(String queryType, boolean immediately) {
		// Maps the query name to a child index: "Model" gives 0 and "Layout" gives 1.
		int index = -1;
		if (queryType.equals("Model")) {
			index = 0;
		} else if (queryType.equals("Layout")) {
			index = 1;
		}
		if (actions == null)
			createActions();
		AbstractFindProblemsAction action = actions.get(index);
		if (immediately) {
			try {
				action.runImmediately();
			} catch (IOException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui");
			}
		} else {
			actions.get(index).run();
		}
	}

	public void dispose() {
		if (menu != null)
			menu.dispose();
	}

	public void setTopAction(IAction action) {
		topAction = action;
		setText(action.getText());
		setDescription(action.getDescription());
		setImageDescriptor(action.getImageDescriptor());
	}
}
