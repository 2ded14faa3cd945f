/*
 * Pulldown toolbar action that groups several generate actions and runs whichever one is currently
 * selected. Subclasses fill the list once, in the constructor. getMenu(Control) rebuilds the
 * dropdown on every call, with one item per action, and marks the selected action's item as the
 * menu's default. setSelectedAction keeps the stored index and that default item in step.
 */
package com.cyderex.ide.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;

public abstract class AbstractDropDownGenerateAction
		extends
			AbstractGlobalAction
		implements
			IWorkbenchWindowPulldownDelegate,
			IMenuCreator {
	private Menu menu;
	private List<AbstractGenerateAction2> actions;
	private int selectedActionIndex;

	public AbstractDropDownGenerateAction() {
		setMenuCreator(this);

		actions = new ArrayList<AbstractGenerateAction2>();
		createActions(actions);

		// createActions must add at least one action, or get(0) throws. The first action starts
		// out selected.
		setSelectedAction(actions.get(0));
	}

	protected abstract void createActions(List<AbstractGenerateAction2> actions);

	public final void run() {
		AbstractGenerateAction2 currentAction = getCurrentAction();
		if (currentAction == null || !currentAction.isEnabled())
			return;

		currentAction.run();
	}

	protected final AbstractGenerateAction2 getCurrentAction() {
		// After dispose the list is null, so this returns null and run does nothing.
		return actions != null ? actions.get(selectedActionIndex) : null;
	}

	public final void setSelectedAction(AbstractGenerateAction2 action) {
		selectedActionIndex = actions.indexOf(action);

		udpateDefaultItem();
	}

	private void udpateDefaultItem() {
		if (menu == null || menu.isDisposed())
			return;

		final MenuItem[] items = menu.getItems();
		// This works because the menu items are in the same order as the actions: getMenu(Control)
		// appends one item per action in list order.
		menu.setDefaultItem(items[selectedActionIndex]);
		menu.getShell().layout(true, true);
	}

	@Override
	public void dispose() {
		super.dispose();

		if (actions != null) {
			actions.clear();
			actions = null;
		}
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}

	public final Menu getMenu(Menu parent) {
		return null;
	}

	public final Menu getMenu(Control parent) {
		if (menu != null)
			menu.dispose();
		menu = new Menu(parent);
		for (IAction action : actions) {
			new ActionContributionItem(action).fill(menu, -1);
		}
		udpateDefaultItem();
		return menu;
	}
}
