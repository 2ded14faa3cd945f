/*
 * Holds, in public final fields, one context menu action with its menu group, where it shows and
 * its key bindings. Subclasses may override appendAlways to keep the action in the menu while it
 * is disabled.
 */
package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.gef.KeyStroke;
import org.eclipse.jface.action.IAction;

/**
 * An action an editor adds to its context menus: the menu group it goes in, whether it shows
 * in the diagram's menu and in the outline's, and the key that runs it.
 */
public class MFContextMenuActionInfo {

	/**
	 * Every field is stored as given, nulls included.
	 */
	public final IAction action;

	public final String menuGroupId;

	public final boolean showInEditor;

	public final boolean showInOutline;

	/** The key the editor's key handler binds to the action, or null. */
	public final KeyStroke keyStroke;

	/** The accelerator shown beside the action in the menu, or 0. */
	public final int accelerator;

	public MFContextMenuActionInfo(IAction action, String menuGroupId, boolean showInEditor,
			boolean showInOutline, KeyStroke keyStroke) {
		// Without an accelerator argument the accelerator is 0, so none is shown beside the
		// action.
		this(action, menuGroupId, showInEditor, showInOutline, keyStroke, 0);
	}

	public MFContextMenuActionInfo(IAction action, String menuGroupId, boolean showInEditor,
			boolean showInOutline, KeyStroke keyStroke, int accelerator) {
		this.action = action;
		this.menuGroupId = menuGroupId;
		this.showInEditor = showInEditor;
		this.showInOutline = showInOutline;
		this.keyStroke = keyStroke;
		this.accelerator = accelerator;
	}

	/**
	 * Whether the action goes in the menu even while disabled; by default only enabled actions
	 * do.
	 */
	public boolean appendAlways() {
		return false;
	}
}
