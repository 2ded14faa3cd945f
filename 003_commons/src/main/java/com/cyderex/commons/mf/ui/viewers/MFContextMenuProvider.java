/*
 * Builds the right-click menu for the MF graph editor and its outline from an action registry, a
 * list of custom action entries and an optional contributor. buildContextMenu rebuilds the whole
 * menu each time it is shown, in one of two layouts: the newer one, chosen only when a non-null
 * contributor asks for it, lays out numbered separator blocks and batches actions into submenus;
 * the older one routes actions through submenu fields via appendToGroup. In the newer layout,
 * update removes repeated action ids before the menu is drawn. The contributor and the editor's
 * debug location manager each get a final pass to add their own items at the cursor location.
 */
package com.cyderex.commons.mf.ui.viewers;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.ClipboardManager;
import com.cyderex.commons.mf.ui.actions.ILazySelectionAction2;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * {@link ContextMenuProvider} for the MF graph.
 */
public final class MFContextMenuProvider extends ContextMenuProvider {

	/**
	 * Shared prefix of every group id below, so a custom action's menuGroupId must match one of
	 * these strings exactly to land in the intended group.
	 */
	private static final String BASE_GROUP_NAME = "com.cyderex.mf.ui.group."; //$NON-NLS-1$

	/** The Help group id. */
	public static final String GROUP_HELP = BASE_GROUP_NAME + "help"; //$NON-NLS-1$

	/** The Expand group id. */
	public static final String GROUP_EXPAND = BASE_GROUP_NAME + "expand"; //$NON-NLS-1$

	/** The Problem group id. */
	public static final String GROUP_PROBLEM = BASE_GROUP_NAME + "problem"; //$NON-NLS-1$

	/** The Search group id. */
	public static final String GROUP_SEARCH = BASE_GROUP_NAME + "search"; //$NON-NLS-1$

	/** The Deploy group id. */
	public static final String GROUP_DEPLOY = BASE_GROUP_NAME + "deploy"; //$NON-NLS-1$

	/** The Generate group id. */
	public static final String GROUP_GENERATE = BASE_GROUP_NAME + "generate"; //$NON-NLS-1$

	/** The Refactor group id. */
	public static final String GROUP_REFACTOR = BASE_GROUP_NAME + "refactor"; //$NON-NLS-1$

	/** The Delete group id. */
	public static final String GROUP_DELETE = BASE_GROUP_NAME + "delete"; //$NON-NLS-1$

	/** The Breakpoint group id. */
	public static final String GROUP_BREAKPOINT = BASE_GROUP_NAME
			+ "breakpoint"; //$NON-NLS-1$

	/** The Developer group id. */
	public static final String GROUP_DEVELOPER = BASE_GROUP_NAME
			+ "developer"; //$NON-NLS-1$

	/** The Goto group id. */
	public static final String GROUP_GOTO = BASE_GROUP_NAME + "goto"; //$NON-NLS-1$

	/** The ExternalOps group id. */
	public static final String GROUP_EXT_OPS = BASE_GROUP_NAME + "externalOps"; //$NON-NLS-1$

	/** The DevelopmentOps group id. */
	public static final String GROUP_DEVELOPMENT_OPS = BASE_GROUP_NAME + "developmentOps"; //$NON-NLS-1$
	
	/**
	 * The Team group id; it gets its own separator block in both layouts.
	 */
	public static final String GROUP_TEAM = BASE_GROUP_NAME + "team"; //$NON-NLS-1$

	/**
	 * Nulled by dispose, along with the next three fields; building a menu after dispose fails on
	 * the null clipboard manager and registry.
	 */
	private ActionRegistry registry;
	private List<MFContextMenuActionInfo> customActions;
	private IMFContextMenuContributor contributor;
	private ClipboardManager clipboardManager;
	/**
	 * Chooses which flag of each custom action entry applies: showInEditor when true,
	 * showInOutline otherwise.
	 */
	private boolean inEditor;
	// only old code
	private MenuManager addSubMenu;
	/**
	 * Collects "Add" actions in the older layout only; the newer layout uses a local list of the
	 * same name that shadows this field.
	 */
	private List<IAction> addingActions;
	private MenuManager refactorSubMenu;
	private MenuManager searchSubMenu;
	private MenuManager generateSubMenu;
	private MenuManager helpSubMenu;
	private MenuManager developerSubMenu;

	/**
	 * Instantiates a new mF context menu provider.
	 * 
	 * @param viewer
	 *            the viewer
	 * @param registry
	 *            the registry
	 * @param customActions
	 *            the custom actions
	 * @param contributor
	 *            the contributor
	 * @param clipboardManager
	 *            the clipboard manager
	 */
	public MFContextMenuProvider(
			EditPartViewer viewer,
			ActionRegistry registry,
			List<MFContextMenuActionInfo> customActions,
			IMFContextMenuContributor contributor,
			ClipboardManager clipboardManager) {
		super(viewer);
		this.registry = registry;
		this.customActions = customActions;
		this.contributor = contributor;
		this.clipboardManager = clipboardManager;
		// A GraphicalViewer counts as the editor; any other viewer type makes the showInOutline
		// flag decide visibility.
		this.inEditor = (viewer instanceof GraphicalViewer);
	}

	/**
	 * Returns the action registry.
	 * 
	 * @return the action registry
	 */
	public ActionRegistry getActionRegistry() {
		return registry;
	}

	/**
	 * Checks if is in editor.
	 * 
	 * @return true, if is in editor
	 */
	public boolean isInEditor() {
		return inEditor;
	}

	@Override
	public void dispose() {
		super.dispose();
		registry = null;
		customActions = null;
		contributor = null;
		clipboardManager = null;
		setViewer(null);
	}

	/**
	 * Adds a separator named with the block number, followed by one group marker per sub-group, so
	 * each block is visually divided from the previous one. For example, count 2 with "group.add"
	 * yields the separator "com.cyderex.mf.ui.group.mainGroup2" and then the marker "group.add".
	 * The returned separator name lets callers insert items at the very top of the block.
	 */
	private static String installMainGroup(IMenuManager menu, int count,
			String... subGroupNames) {
		final String mainGroupName = "com.cyderex.mf.ui.group.mainGroup"
				+ count;
		menu.add(new Separator(mainGroupName));
		for (String subGroupName : subGroupNames) {
			menu.add(new GroupMarker(subGroupName));
		}
		return mainGroupName;
	}

	public final void buildContextMenu(IMenuManager menu) {
		// Returns with no items when the contributor declares the menu unavailable; a null
		// contributor never blocks the menu.
		if (contributor != null && !contributor.isAvailableContextMenu()) {
			return;
		}
		Point location = null;
		EditPartViewer viewer = getViewer();
		MFGraphEditor graphEditor = null;
		IMFDebugLocationManager debugLocationManager = null;
		// The cursor location and the debug location manager are only known for
		// MFScrollingGraphicalViewer; for any other viewer both stay null and the later
		// contributions receive a null location.
		if (viewer instanceof MFScrollingGraphicalViewer) {
			MFScrollingGraphicalViewer graphViewer = (MFScrollingGraphicalViewer) viewer;
			location = graphViewer.getCursorLocation();
			graphEditor = graphViewer.getGraphEditor();
			if (graphEditor != null) {
				debugLocationManager = graphEditor.getMultiEditor()
						.getDebugLocationManager();
			}
		}
		// Stores the location, possibly null, for later use by the clipboard manager.
		clipboardManager.setLastCursorLocation(location);
		boolean newMode = useNewMode();
		// The static flag is reset to false on every build, so the enablement checks below decide
		// on isEnabled alone.
		AbstractContextMenuContributor.DISABLE_TEST_ENABLED = "".equals("x");

		if (newMode) {

			// Each build starts from an empty menu, so groups and items from the previous opening
			// never accumulate.
			menu.removeAll();

			int cnt = 0;

			// Eight blocks are laid out in a fixed order; every group id used by appendToGroup or
			// appendActions below must be installed here, or JFace rejects the append with an
			// IllegalArgumentException.
			installMainGroup(menu, cnt++, GEFActionConstants.GROUP_COPY,
					GROUP_DELETE);
			installMainGroup(menu, cnt++, GROUP_EXPAND);
			String mainAddGroupName = installMainGroup(menu, cnt++,
					"group.add"); //$NON-NLS-1$
			installMainGroup(menu, cnt++, GROUP_GOTO, GROUP_SEARCH,
					GROUP_REFACTOR, GEFActionConstants.GROUP_REST,
					GROUP_EXT_OPS);
			installMainGroup(menu, cnt++, GROUP_PROBLEM, GROUP_GENERATE,
					GROUP_DEPLOY, GROUP_DEVELOPMENT_OPS, GROUP_BREAKPOINT);
			installMainGroup(menu, cnt++, GROUP_TEAM);
			installMainGroup(menu, cnt++, GROUP_HELP);
			installMainGroup(menu, cnt++, GROUP_DEVELOPER);

			menu.appendToGroup(GEFActionConstants.GROUP_COPY,
					registry.getAction(ActionFactory.CUT.getId()));
			menu.appendToGroup(GEFActionConstants.GROUP_COPY,
					registry.getAction(ActionFactory.COPY.getId()));
			menu.appendToGroup(GEFActionConstants.GROUP_COPY,
					registry.getAction(ActionFactory.PASTE.getId()));

			menu.appendToGroup(GROUP_DELETE,
					registry.getAction(ActionFactory.DELETE.getId()));

			List<IAction> addingActions = Lists.newArrayList();
			List<IAction> refactorActions = Lists.newArrayList();
			List<IAction> generateActions = Lists.newArrayList();
			List<IAction> helpActions = Lists.newArrayList();
			List<IAction> developerActions = Lists.newArrayList();
			// Rename is placed first in the Refactor list, and only when enabled.
			IAction renameAction = registry
					.getAction(GEFActionConstants.DIRECT_EDIT);
			if (renameAction != null
					&& (renameAction.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)) {
				refactorActions.add(renameAction);
			}
			List<IAction> restActions = Lists.newArrayList();

			// Actions in the groups that get submenus are batched into lists; all other group ids
			// are appended directly to their group.
			for (MFContextMenuActionInfo actionInfo : customActions) {
				if ((inEditor && actionInfo.showInEditor)
						|| (!inEditor && actionInfo.showInOutline)) {
					// For ILazySelectionAction2 actions the location is cleared first, so the
					// initial enablement check is made without a cursor position.
					if (actionInfo.action instanceof LazySelectionAction
							&& actionInfo.action instanceof ILazySelectionAction2) {
						LazySelectionAction lazySelectionAction = (LazySelectionAction) actionInfo.action;
						lazySelectionAction.setLocation(null);
					}
					boolean enabled = false;
					// A throwing isEnabled is logged and treated as disabled, so one faulty action
					// cannot prevent the menu from opening.
					try {
						enabled = actionInfo.action.isEnabled();
					} catch (Throwable e) {
						Logs.logError(e, null);
					}
					// An enabled lazy action gets the cursor location; ILazySelectionAction2
					// actions are then checked again with it and may become disabled, while plain
					// LazySelectionAction keeps the first result.
					if (enabled
							&& actionInfo.action instanceof LazySelectionAction) {
						LazySelectionAction lazySelectionAction = (LazySelectionAction) actionInfo.action;
						lazySelectionAction.setLocation(location);
						if (lazySelectionAction instanceof ILazySelectionAction2) {
							enabled = actionInfo.action.isEnabled();
						}
					}
					if (enabled || actionInfo.appendAlways()
							|| AbstractContextMenuContributor.DISABLE_TEST_ENABLED) {
						IAction action = actionInfo.action;
						// The contributor is non-null here because this layout is chosen only when
						// a contributor exists.
						if (!contributor.isAvailableForCurrentSelection(action)) {
							continue;
						}
						// Inside the Add submenu the "Add " prefix is redundant, so it is removed
						// from the label and the full text is kept as the tooltip when the tooltip
						// is empty. For example, "Add Property" becomes "Property" with the
						// tooltip "Add Property".
						if ("group.add" //$NON-NLS-1$
								.equals(actionInfo.menuGroupId)) {
							String oldText = StringUtils.defaultString(action
									.getText());
							if (Strings.isNullOrEmpty(action.getToolTipText())) {
								action.setToolTipText(action.getText());
							}
							String newText = StringUtils.removeStart(oldText,
									"Add "); //$NON-NLS-1$
							if (!oldText.equals(newText)) {
								action.setText(newText);
							}
							addingActions.add(action);
						} else if (GROUP_REFACTOR
								.equals(actionInfo.menuGroupId)) {
							refactorActions.add(action);
						} else if (GROUP_GENERATE
								.equals(actionInfo.menuGroupId)) {
							generateActions.add(action);
						} else if (GROUP_HELP.equals(actionInfo.menuGroupId)) {
							helpActions.add(action);
						} else if (GROUP_DEVELOPER.equals(actionInfo.menuGroupId)) {
							developerActions.add(action);
						} else if (GEFActionConstants.GROUP_REST.equals(actionInfo.menuGroupId)) {
							restActions.add(action);
						} else {
							menu.appendToGroup(actionInfo.menuGroupId, action);
						}
					}
				}
			}

			// Rest actions are sorted by the contributor against the current selection before they
			// are appended, because their order in the menu follows the order of appending.
			contributor.sortActions(restActions, GEFActionConstants.GROUP_REST, viewer.getSelection());
			for (IAction action : restActions) {
				menu.appendToGroup(GEFActionConstants.GROUP_REST, action);
			}
			
			// appendActions returns null when the list is empty, so the Add handling further down
			// checks for null.
			final MenuManager addSubMenu = appendActions(menu, "Add",//$NON-NLS-1$
					"group.add", addingActions); //$NON-NLS-1$

			appendActions(menu, "Refactor", GROUP_REFACTOR, refactorActions);
			appendActions(menu, "Generate", GROUP_GENERATE, generateActions);
			appendActions(menu, "Help", GROUP_HELP, helpActions);
			appendActions(menu, "Developer", GROUP_DEVELOPER, developerActions);

			// The contributor and the debug location manager run after the built-in submenus
			// exist, so they can place items relative to them.
			if (contributor != null) {
				contributor.contributeToMenu(menu, location);
			}
			if (debugLocationManager != null && graphEditor != null) {
				debugLocationManager.contributeToMenu(graphEditor, menu,
						location);
			}
			// A lone Add entry is pulled out of its submenu and shown inline, with its tooltip as
			// its label. In the example above, "Property" is shown again as "Add Property".
			if (addSubMenu != null && addSubMenu.getSize() == 1) {
				ActionContributionItem actionContributionItem = (ActionContributionItem) addSubMenu
						.getItems()[0];
				IAction action = actionContributionItem.getAction();
				action.setText(action.getToolTipText());
				addSubMenu.removeAll();
				menu.remove(addSubMenu);
				menu.appendToGroup("group.add", action); //$NON-NLS-1$
			} else if (addSubMenu != null && addSubMenu.getSize() > 1 && contributor != null) {
				// The items are read back from the submenu rather than from the list, so anything
				// added to it during the contributions is included; non-action items are logged
				// and dropped.
				addingActions.clear();
				for (final IContributionItem addItem : addSubMenu.getItems()) {
					if (addItem instanceof ActionContributionItem) {
						addingActions.add(((ActionContributionItem) addItem).getAction());
					} else {
						Logs.logError("Unexpected item " + addItem); 
					}
				}
				addSubMenu.removeAll();
				menu.remove(addSubMenu);
				contributor.sortActions(addingActions, "group.add", viewer.getSelection()); //$NON-NLS-1$
				final MenuManager newAddSubMenu = appendActions(menu, "Add",//$NON-NLS-1$
						"group.add", addingActions); //$NON-NLS-1$
				// The sorted submenu is moved to just after the block's separator, which puts it
				// ahead of any other items appended to "group.add".
				menu.remove(newAddSubMenu);
				menu.insertAfter(mainAddGroupName, newAddSubMenu);
			}
		} else {

			menu.removeAll();

			// The older layout recreates its submenu fields on every build; appendToGroup writes
			// into them and needs them created first.
			addSubMenu = new MenuManager("Add"); //$NON-NLS-1$
			addSubMenu.removeAll();
			addingActions = new ArrayList<IAction>();
			refactorSubMenu = new MenuManager("Refactor"); //$NON-NLS-1$
			refactorSubMenu.removeAll();
			searchSubMenu = new MenuManager("Search"); //$NON-NLS-1$
			searchSubMenu.removeAll();
			generateSubMenu = new MenuManager("Generate"); //$NON-NLS-1$
			generateSubMenu.removeAll();
			helpSubMenu = new MenuManager("Help"); //$NON-NLS-1$
			helpSubMenu.removeAll();
			developerSubMenu = new MenuManager("Developer"); //$NON-NLS-1$
			developerSubMenu.removeAll();

			// The standard GEF groups come first, because the custom separators and markers are
			// placed relative to them.
			GEFActionConstants.addStandardActionGroups(menu);
			menu.insertAfter(GEFActionConstants.GROUP_COPY, new Separator(
					GROUP_DELETE));
			menu.insertAfter("group.add", new Separator( //$NON-NLS-1$
					GROUP_REFACTOR));
			menu.insertAfter(GEFActionConstants.GROUP_EDIT, new Separator(
					GROUP_EXPAND));
			menu.insertBefore(GEFActionConstants.GROUP_REST, new GroupMarker(
					GROUP_GOTO));
			menu.insertAfter(GEFActionConstants.GROUP_REST, new GroupMarker(
					GROUP_EXT_OPS));
			menu.insertAfter(GEFActionConstants.GROUP_REST, new Separator(
					GROUP_TEAM));
			menu.add(new Separator(GROUP_GENERATE));
			menu.add(new Separator(GROUP_DEPLOY));
			menu.add(new Separator(GROUP_DEVELOPMENT_OPS));
			menu.add(new Separator(GROUP_PROBLEM));
			menu.add(new Separator(GROUP_SEARCH));
			menu.add(new Separator(GROUP_BREAKPOINT));
			menu.add(new Separator(GROUP_HELP));
			menu.add(new Separator(GROUP_DEVELOPER));

			appendToGroup(
					menu,
					GEFActionConstants.GROUP_COPY,
					registry.getAction(ActionFactory.CUT.getId()));
			appendToGroup(
					menu,
					GEFActionConstants.GROUP_COPY,
					registry.getAction(ActionFactory.COPY.getId()));
			appendToGroup(
					menu,
					GEFActionConstants.GROUP_COPY,
					registry.getAction(ActionFactory.PASTE.getId()));

			appendToGroup(menu, GROUP_DELETE,
					registry.getAction(ActionFactory.DELETE.getId()));

			// Rename is offered only when enabled, in which case it goes into the Refactor
			// submenu.
			IAction renameAction = registry
					.getAction(GEFActionConstants.DIRECT_EDIT);
			if (renameAction != null
					&& (renameAction.isEnabled() || AbstractContextMenuContributor.DISABLE_TEST_ENABLED)) {
				appendToGroup(menu, GROUP_REFACTOR, renameAction);
			}

			// Enablement checks follow the same rules as in the newer layout, but each accepted
			// action is routed through appendToGroup.
			for (MFContextMenuActionInfo actionInfo : customActions) {
				if ((inEditor && actionInfo.showInEditor)
						|| (!inEditor && actionInfo.showInOutline)) {
					if (actionInfo.action instanceof LazySelectionAction
							&& actionInfo.action instanceof ILazySelectionAction2) {
						LazySelectionAction lazySelectionAction = (LazySelectionAction) actionInfo.action;
						lazySelectionAction.setLocation(null);
					}
					boolean enabled = false;
					try {
						enabled = actionInfo.action.isEnabled();
					} catch (Throwable e) {
						Logs.logError(e, null);
					}
					if (enabled
							&& actionInfo.action instanceof LazySelectionAction) {
						LazySelectionAction lazySelectionAction = (LazySelectionAction) actionInfo.action;
						lazySelectionAction.setLocation(location);
						if (lazySelectionAction instanceof ILazySelectionAction2) {
							enabled = actionInfo.action.isEnabled();
						}
					}
					if (enabled || actionInfo.appendAlways()
							|| AbstractContextMenuContributor.DISABLE_TEST_ENABLED) {
						appendToGroup(menu, actionInfo.menuGroupId,
								actionInfo.action);
					}
				}
			}

			// sorting the actions is a certain way
			if ("".equals("2")) { //$NON-NLS-1$
				Collections.sort(addingActions, new Comparator<IAction>() {
					@Override
					public int compare(IAction o1, IAction o2) {
						return o1.getText().compareTo(o2.getText());
					}
				});
			}
			// The action whose class simple name is "AddPropertyAction" is held back and added
			// after all other Add actions, so it always ends the Add submenu.
			IAction addPropertyAction = null;
			for (IAction addingAction : addingActions) {
				if ("AddPropertyAction" //$NON-NLS-1$
						.equals(addingAction.getClass().getSimpleName())) {
					addPropertyAction = addingAction;
				} else {
					addSubMenu.add(addingAction);
				}
			}
			if (addPropertyAction != null) {
				addSubMenu.add(addPropertyAction);
			}

			menu.appendToGroup("group.add", addSubMenu); //$NON-NLS-1$
			// Refactor uses appendGroupToMenu, so a single refactor action appears inline, while
			// the other submenus are appended as they are.
			appendGroupToMenu(menu, GROUP_REFACTOR, refactorSubMenu);
			menu.appendToGroup(GROUP_SEARCH, searchSubMenu);
			menu.appendToGroup(GROUP_GENERATE, generateSubMenu);
			menu.appendToGroup(GROUP_HELP, helpSubMenu);
			menu.appendToGroup(GROUP_DEVELOPER, developerSubMenu);

			if (contributor != null) {
				contributor.contributeToMenu(menu, location);
			}
			if (debugLocationManager != null && graphEditor != null) {
				debugLocationManager.contributeToMenu(graphEditor, menu,
						location);
			}
		}

		if ("".equals("test....")) {
			MFDebugHelper.printOutPending();
			System.err.println("*** " + menu + " ***"); //$NON-NLS-1$
			printout(menu, 0);
		}
	}

	private boolean useNewMode() {
		if (contributor != null && contributor.useNewMode()) {
			return true;
		}
		return false;
	}

	@Override
	protected void update(boolean force, boolean recursive) {
		if (useNewMode()) {
			removeDuplicated(this);
		}

		super.update(force, recursive);
	}

	/**
	 * Recursively removes each ActionContributionItem whose id was already seen at the same level;
	 * each submenu has its own id set, so the same action may still appear in two different
	 * submenus. Items with a null id count as one id, so only the first of them is kept. Submenus
	 * are collected first and walked after this level is finished.
	 */
	private static void removeDuplicated(IContributionManager parent) {

		List<IContributionManager> sunMenus = Lists.newArrayList();
		Set<String> ids = Sets.newHashSet();
		for (IContributionItem subItem : parent.getItems()) {
			if (subItem instanceof IContributionManager) {
				sunMenus.add((IContributionManager) subItem);
			} else if (subItem instanceof ActionContributionItem) {
				ActionContributionItem actionItem = (ActionContributionItem) subItem;
				String id = actionItem.getId();
				if (ids.contains(id)) {
					parent.remove(subItem);
				} else {
					ids.add(id);
				}
			}
		}
		for (IContributionManager subMenu : sunMenus) {
			removeDuplicated(subMenu);
		}
	}

	/**
	 * Fails fast when the target group is missing. A null or empty action list creates nothing and
	 * returns null; otherwise it wraps the actions, in list order, in a labelled submenu appended
	 * to the group.
	 */
	private static MenuManager appendActions(IMenuManager menu,
			String grouplabel, String groupName, List<IAction> actions) {
		if (menu.find(groupName) == null) {
			throw new RuntimeException("Missing item with id " + groupName);
		}
		if (actions != null && !actions.isEmpty()) {
			MenuManager subMenu = new MenuManager(grouplabel);
			for (IAction action : actions) {
				subMenu.add(action);
			}
			menu.appendToGroup(groupName, subMenu);
			return subMenu;
		}
		return null;
	}

	/**
	 * Zero items add nothing, one item is appended directly without a submenu, and two or more are
	 * appended as the submenu itself.
	 */
	private void appendGroupToMenu(IMenuManager menu, String groupName,
			MenuManager subMenuMgr) {
		IContributionItem[] items = subMenuMgr.getItems();
		if (items != null && items.length > 0) {
			if (items.length == 1) {
				menu.appendToGroup(groupName, items[0]);
			} else {
				menu.appendToGroup(groupName, subMenuMgr);
			}
		}
	}

	private static void printout(IContributionManager parent, int level) {
		final String indent = Strings.repeat(" ", level * 4); //$NON-NLS-1$
		for (IContributionItem subItem : parent.getItems()) {
			if (!(subItem instanceof Separator)) {
				String label = ""; //$NON-NLS-1$
				if (subItem instanceof MenuManager) {
					label = "MENU: '" + ((MenuManager) subItem).getMenuText() + "'  ";//$NON-NLS-1$ //$NON-NLS-2$
				}
				if (subItem instanceof ActionContributionItem) {
					label = "ACTION: '" //$NON-NLS-1$
							+ ((ActionContributionItem) subItem).getAction().getText()
							+ "'  ";//$NON-NLS-1$
				}
				System.err.println(indent + label + subItem);
				if (subItem instanceof IContributionManager) {
					printout((IContributionManager) subItem, level + 1);
				}
			}
		}
	}

	/**
	 * Used only by the older layout, because it writes into the submenu fields set at the start of
	 * that branch. A null action, such as an id missing from the registry, is ignored. "Add"
	 * actions are relabelled and collected for later ordering instead of being added at once.
	 */
	private void appendToGroup(IMenuManager menu, String groupName,
			IAction action) {
		if (action == null) {
			return;
		}
		if ("group.add".equals(groupName)) { //$NON-NLS-1$
			String oldText = StringUtils.defaultString(action.getText());
			String newText = StringUtils.removeStart(oldText, "Add "); //$NON-NLS-1$
			if (!oldText.equals(newText)) {
				action.setText(newText);
			}
			addingActions.add(action);
		} else if (GROUP_REFACTOR.equals(groupName)) {
			refactorSubMenu.add(action);
		} else if (GROUP_SEARCH.equals(groupName)) {
			searchSubMenu.add(action);
		} else if (GROUP_GENERATE.equals(groupName)) {
			generateSubMenu.add(action);
		} else if (GROUP_HELP.equals(groupName)) {
			helpSubMenu.add(action);
		} else if (GROUP_DEVELOPER.equals(groupName)) {
			developerSubMenu.add(action);
		} else {
			menu.appendToGroup(groupName, action);
		}
	}
}
