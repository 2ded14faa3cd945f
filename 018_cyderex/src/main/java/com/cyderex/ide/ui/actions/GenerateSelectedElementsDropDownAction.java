/*
 * A toolbar action that is also its own menu creator. The drop-down menu and a plain click both
 * use one lazily built list of two actions, and the first of them generates the selection.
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

/**
 * The "Generate Selection" drop-down of the web project editor: running it generates the
 * selected elements; its menu also offers the generation of the whole project.
 */
public class GenerateSelectedElementsDropDownAction extends AbstractGenerateAction implements IMenuCreator {
	private Menu menu;
	private List<IAction> actions;

	public GenerateSelectedElementsDropDownAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		this.setMenuCreator(this);
	}

	private void createActions() {
		// The list is built once and shared by run and every later menu. Index 0 must stay the
		// selection action, because run calls it.
		actions = new ArrayList<IAction>(2);
		actions.add(new GenerateSelectedElementsAction(getWorkbenchPart()));
		actions.add(new GenerateWebProjectAction(getWorkbenchPart()));
	}

	public Menu getMenu(Control parent) {
		// Only one menu is kept, and the previous one is disposed before each rebuild.
		if (menu != null)
			menu.dispose();
		if (actions == null)
			createActions();
		menu = new Menu(parent);
		for (IAction action : actions) {
			new ActionContributionItem(action).fill(menu, -1);
		}
		return menu;
	}

	public Menu getMenu(Menu parent) {
		// No cascading-menu form is offered.
		return null;
	}

	public void run() {
		if (actions == null)
			createActions();
		actions.get(0).run();
	}

	public void dispose() {
		if (menu != null)
			menu.dispose();
	}
}
