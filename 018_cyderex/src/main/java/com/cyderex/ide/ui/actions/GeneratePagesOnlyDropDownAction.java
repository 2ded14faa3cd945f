/*
 * Toolbar drop-down that offers page-only and logic-only generation, with its button running the
 * current top action. The two child actions are created lazily, page generation first and on top.
 * Each child is given this object, so running it calls setTopAction, which moves its text,
 * description and image onto the button. getMenu disposes the previous menu and rebuilds it on
 * each call, while the submenu variant returns null.
 */
package com.cyderex.ide.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;

public class GeneratePagesOnlyDropDownAction extends AbstractGenerateAction implements IMenuCreator {
	private Menu menu;
	/**
	 * Filled by createActions in menu order, with index 0 for pages and index 1 for logic.
	 */
	private List<IAction> actions;
	private IAction topAction;

	public GeneratePagesOnlyDropDownAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		this.setMenuCreator(this);
	}

	private void createActions() {
		actions = new ArrayList<IAction>(2);
		actions.add(new GeneratePagesOnlyAction(getWorkbenchPart(), this));
		topAction = actions.get(0);
		actions.add(new GenerateLogicOnlyAction(getWorkbenchPart(), this));
	}

	public Menu getMenu(Control parent) {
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
		// Until a child calls setTopAction, this runs the page action chosen in createActions.
		topAction.run();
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
