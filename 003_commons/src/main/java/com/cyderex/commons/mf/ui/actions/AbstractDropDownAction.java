package com.cyderex.commons.mf.ui.actions;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionDelegate2;

/**
 * This class is the base class for action contribution items that will be
 * shown as a drop down menu.
 * This implementation caches the drop down menu.
 * 
 *
 */
@SuppressWarnings("deprecation")
public abstract class AbstractDropDownAction
extends Action
implements IMenuCreator, IActionDelegate2 {

	// ------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------

	/**
	 * The <code>IAction</code> passed by the workbench, for which
	 * this class is acting as a proxy.
	 */
	private IAction pluginAction;

	/**
	 * The drop down menu of this action, which shows the list
	 * of choices.
	 */
	private Menu menu;

	/**
	 * Reference to the <code>Action</code>s that are contributed. 
	 * The text change listener is registered on each of them.
	 */
	private final List<IAction> actions;

	/**
	 * The action whose text, tooltip, description, image and enabled state this action and the
	 * workbench proxy mirror.
	 */
	private IAction topAction;

	/**
	 * Listens to property changes on the top action and updates this <code>Action</code>.
	 */
	private final IPropertyChangeListener textChangeListener = 
			new IPropertyChangeListener() {
		// Any property change on the top action re-copies all its attributes; changes on other
		// actions are ignored.
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getSource() == topAction)
				setTopAction(topAction);
		}
	};

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	/**
	 * Constructs a new instance of <code>AbstractDropDownAction</code>.
	 */
	public AbstractDropDownAction() {
		// Subclasses must return at least one action, or checkState throws; the first becomes the
		// initial top action. Called from the constructor, before subclass fields are initialized.
		actions = createActions();

		Preconditions.checkState(actions != null && actions.size() > 0);

		setTopAction(actions.get(0));

		for (IAction action : actions) {
			// Removing before adding keeps the listener registered at most once per action.
			action.removePropertyChangeListener(textChangeListener);
			action.addPropertyChangeListener(textChangeListener);
		}

		setMenuCreator(this);
	}

	protected final IAction getTopAction() {
		return topAction;
	}

	protected abstract List<IAction> createActions();

	// ------------------------------------------------------------------------
	// IMenuCreator
	// ------------------------------------------------------------------------

	/**
	 * Generates a menu for this action.
	 * 
	 * @param parent The menu's parent
	 * @return The menu
	 */
	final public Menu getMenu(Control parent) {
		// The menu widget is created once and reused; its old items are disposed before refilling.
		if (menu == null)
			menu = new Menu(parent);
		else
			for (MenuItem item : menu.getItems())
				item.dispose();

		// Only enabled actions are listed. The first enabled one becomes the top action; if none
		// is enabled, the top action stays unchanged.
		IAction firstAction = null;
		for (IAction action : actions) {
			if (!action.isEnabled())
				continue;
			addActionToMenu(menu, action);
			if (firstAction == null)
				firstAction = action;
		}
		if (firstAction != null)
			setTopAction(firstAction);

		return menu;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	/**
	 * Not supported for this action.
	 * 
	 * @param parent The parent menu
	 * @return always <code>null</code>
	 */
	final public Menu getMenu(Menu parent) {
		return null;
	}

	/**
	 * Adds an action to the menu.
	 * This is used to create menu items for each of the <code>IAction</code>s in
	 * this <code>IMenuCreator</code>'s menu.
	 * 
	 * @param parent The menu's parent
	 * @param action The action to add
	 */
	private void addActionToMenu(Menu parent, IAction action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// An index of -1 appends the item at the end of the menu.
		item.fill(parent, -1);
	}

	// ------------------------------------------------------------------------
	// IAction
	// ------------------------------------------------------------------------

	/**
	 * Runs the action.
	 */
	final public void run() {
		// Passes the workbench proxy, which is null until init has been called.
		run(pluginAction);
	}

	public final void run(int index) {
		// The index must be within the list returned by createActions.
		actions.get(index).run();
	}

	public final List<IAction> getActions() {
		// Read-only view backed by the live list.
		return Collections.unmodifiableList(actions);
	}

	// ------------------------------------------------------------------------
	// IActionDelegate
	// ------------------------------------------------------------------------
	/**
	 * Method that is called when action is created.
	 * 
	 * @param action - action
	 */	
	final public void init(IAction action) {
		pluginAction = action;
	}

	// ------------------------------------------------------------------------
	// IActionDelegate2
	// ------------------------------------------------------------------------	
	public final void runWithEvent(IAction action, Event event) {
		run(action);
	}

	// ------------------------------------------------------------------------
	// Dispose
	// ------------------------------------------------------------------------

	/**
	 * Disposes this action.
	 */
	public final void dispose() {
		// Only the menu is disposed; the listener stays on the contributed actions.
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}

	/**
	 * Copies presentation only from a non-null action; a null action just disables both. The proxy
	 * is updated only after init has supplied it.
	 */
	protected final void setTopAction(IAction action) {
		topAction = action;
		boolean enabled = action != null && action.isEnabled();

		if (action != null) {
			setText(action.getText());
			setToolTipText(action.getToolTipText());
			setDescription(action.getDescription());
			setImageDescriptor(action.getImageDescriptor());
		}

		setEnabled(enabled);

		if (pluginAction != null) {
			pluginAction.setText(getText());
			pluginAction.setToolTipText(getToolTipText());
			pluginAction.setDescription(getDescription());
			pluginAction.setImageDescriptor(getImageDescriptor());
			pluginAction.setEnabled(enabled);
		}
	}

}
