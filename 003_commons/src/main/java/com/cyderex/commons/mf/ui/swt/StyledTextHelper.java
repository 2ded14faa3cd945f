/*
 * setClassicMenu gives the viewer's text widget a menu whose manager empties and refills it each
 * time it opens. Because of that rebuild, enablement follows the viewer's current editability and
 * what canDoOperation allows at that moment. The built-in entries come from operation, which wraps
 * one text operation in an action. The caller's actions are then placed into the named groups. The
 * action list is held by reference and read at each opening, so later changes to it show in the
 * next menu.
 */
package com.cyderex.commons.mf.ui.swt;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Gives the text of a viewer the classic context menu of a text field (cut, copy, paste, select
 * all) with the viewer's own actions added to their groups.
 */
public final class StyledTextHelper {

	/**
	 * An action of a text viewer's context menu and the menu group it goes in.
	 */
	public static final class TextViewerActionInfo {

		public final String id;

		public final String groupId;

		public final IAction action;

		/** Shown only while the viewer is editable. */
		public final boolean onlyWhenEditable;

		public TextViewerActionInfo(String id, String groupId, IAction action, boolean onlyWhenEditable) {
			this.id = id;
			this.groupId = groupId;
			this.action = action;
			this.onlyWhenEditable = onlyWhenEditable;
		}
	}

	private StyledTextHelper() {
	}

	public static void setClassicMenu(final TextViewer viewer, final List<TextViewerActionInfo> actionInfos) {
		MenuManager menuManager = new MenuManager();
		// Without this, each opening would add the entries again after the previous ones.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menu) {
				// Read once per opening so that all entries agree on it.
				boolean editable = viewer.isEditable();
				menu.add(new Separator("group.edit"));
				menu.add(operation(viewer, ActionFactory.CUT.getId(), "Cu&t", ITextOperationTarget.CUT, editable));
				menu.add(operation(viewer, ActionFactory.COPY.getId(), "&Copy", ITextOperationTarget.COPY, true));
				menu.add(operation(viewer, ActionFactory.PASTE.getId(), "&Paste", ITextOperationTarget.PASTE, editable));
				menu.add(new Separator("group.select"));
				menu.add(operation(viewer, ActionFactory.SELECT_ALL.getId(), "Select &All",
						ITextOperationTarget.SELECT_ALL, true));
				// No built-in entries go into group.find or additions; they exist only as targets
				// for the caller's actions.
				menu.add(new Separator("group.find"));
				menu.add(new Separator("additions"));
				for (TextViewerActionInfo info : actionInfos) {
					// Actions marked onlyWhenEditable are left out of the menu, not just disabled,
					// while the viewer is read-only.
					if (info.action == null || (info.onlyWhenEditable && !editable)) {
						continue;
					}
					// An unknown group id puts the action at the end of the menu instead of
					// failing.
					if (menu.find(info.groupId) != null) {
						menu.appendToGroup(info.groupId, info.action);
					} else {
						menu.add(info.action);
					}
				}
			}
		});
		StyledText text = viewer.getTextWidget();
		// Replaces whatever menu the widget had before.
		text.setMenu(menuManager.createContextMenu(text));
	}

	private static IAction operation(final TextViewer viewer, String id, String label, final int operation,
			boolean allowed) {
		IAction action = new Action(label) {
			@Override
			public void run() {
				viewer.doOperation(operation);
			}
		};
		action.setId(id);
		// Computed when the menu opens; the rebuild on each opening keeps it current. Cut and
		// paste pass false while the viewer is read-only.
		action.setEnabled(allowed && viewer.canDoOperation(operation));
		return action;
	}
}
