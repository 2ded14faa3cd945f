/*
 * Extends the MF explorer's main action group by overriding three factory methods: the workspace
 * group, the open group and the refactor group's copy action. The open group takes over selections
 * whose first element is a java.io.File and leaves all others to the inherited behaviour. The
 * workspace group builds its actions once and passes each new action context on to its two nested
 * groups. It fills the context menu in a fixed order: output actions, style actions, the disable
 * and enable entries, the properties marker, then the compare entries.
 */
package com.cyderex.ide.ui.explorer.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.ui.actions.SelectionDispatchAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionContext;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerCopyAction;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerOpenActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerPasteAction;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerRefactorActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

/**
 * The actions of the CydeRex explorer: the MF explorer's groups, with files of installed styles and
 * components opened read-only, the copy refusing style and unit elements, and the web project
 * output actions, the compare and clone-style actions and the enabling of installed styles.
 */
public class WRExplorerMainActionGroup extends MFExplorerMainActionGroup {

	public WRExplorerMainActionGroup(MFExplorerView part) {
		super(part);
	}

	@Override
	protected MFExplorerActionGroup createExplorerWorkspaceGroup(MFExplorerView explorerView) {
		return new WorkspaceActionGroup(explorerView);
	}

	@Override
	protected MFExplorerOpenActionGroup createExplorerOpenActionGroup(MFExplorerView explorerView) {
		return new OpenActionGroup(explorerView);
	}

	@Override
	protected MFExplorerRefactorActionGroup createExplorerRefactorActionGroup(MFExplorerView explorerView) {
		return new MFExplorerRefactorActionGroup(explorerView) {
			@Override
			protected MFExplorerCopyAction createCopyAction(Shell shell, Clipboard clipboard, MFExplorerPasteAction pasteAction) {
				// Only the copy action changes; the rest of the refactor group is inherited.
				return new WRExplorerCopyAction(shell, clipboard, pasteAction);
			}
		};
	}

	/** Opens the files of installed styles and components (java.io files) read-only. */
	private static final class OpenActionGroup extends MFExplorerOpenActionGroup {

		private OpenPluginFileAction openPluginFileAction;

		OpenActionGroup(MFExplorerView view) {
			super(view);
		}

		@Override
		protected void makeActions() {
			super.makeActions();
			// Built after the inherited actions, from the workbench page of the explorer view's
			// site.
			openPluginFileAction = new OpenPluginFileAction(getExplorerView().getSite().getPage());
		}

		@Override
		public void fillContextMenu(IMenuManager menu) {
			IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
			// Only the first element decides, so a mixed selection that starts with a File takes
			// this branch. When the action rejects the selection, the return still skips the
			// inherited entries and this group adds nothing.
			if (selection.getFirstElement() instanceof File) {
				if (openPluginFileAction.selectionChanged(selection)) {
					menu.add(openPluginFileAction);
				}
				return;
			}
			super.fillContextMenu(menu);
		}

		@Override
		public void runDefaultAction(IStructuredSelection selection) {
			// Same rule for the default action: a File selection the action rejects does nothing
			// instead of falling back to the inherited behaviour.
			if (selection.getFirstElement() instanceof File) {
				if (openPluginFileAction.selectionChanged(selection)) {
					openPluginFileAction.run();
				}
				return;
			}
			super.runDefaultAction(selection);
		}
	}

	/** The actions on web projects, styles and compared files. */
	private static final class WorkspaceActionGroup extends MFExplorerActionGroup {

		// Set in makeActions, which runs in the super constructor: no field initializers here.
		private List<SelectionDispatchAction> outputActions;
		private WRExplorerCustomCompareActionGroup compareGroup;
		private WRExplorerCustomStyleActionGroup styleGroup;
		private DisableNoWorkspaceResourceAction disableStyleAction;
		private DisableNoWorkspaceResourceAction enableStyleAction;

		WorkspaceActionGroup(MFExplorerView view) {
			super(view);
		}

		@Override
		protected void makeActions() {
			MFExplorerView view = getExplorerView();
			// The list order is the order in which the enabled actions appear in the menu.
			outputActions = new ArrayList<SelectionDispatchAction>();
			outputActions.add(new WRExplorerGenerateIntoOutputFolderAction(view.getSite()));
			outputActions.add(new WRExplorerDeleteOutputFolderAction(view.getSite()));
			outputActions.add(new WRExplorerFindReferencesAction(view.getSite()));
			outputActions.add(new WRExplorerFixConflictFinalIdsAction(view.getSite()));
			outputActions.add(new WRExplorerAddWebContentFolderAction(view.getSite()));
			compareGroup = new WRExplorerCustomCompareActionGroup(view);
			styleGroup = new WRExplorerCustomStyleActionGroup(view);
			disableStyleAction = new DisableNoWorkspaceResourceAction(view, true);
			// One class serves both entries, told apart by the flag: true for the disabling entry,
			// false for the enabling one.
			enableStyleAction = new DisableNoWorkspaceResourceAction(view, false);
		}

		@Override
		public void setContext(ActionContext context) {
			super.setContext(context);
			// The nested groups read their selection from this context when they fill the menu, so
			// each must receive every new context.
			compareGroup.setContext(context);
			styleGroup.setContext(context);
		}

		@Override
		public void fillContextMenu(IMenuManager menu) {
			IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
			// Tracks whether any output action was added, so the separator below appears only
			// after a non-empty section.
			boolean added = false;
			for (SelectionDispatchAction action : outputActions) {
				// Enablement is recomputed from the current selection before it is read.
				action.update(selection);
				if (action.isEnabled()) {
					menu.add(action);
					added = true;
				}
			}
			if (added) {
				menu.add(new Separator());
			}
			styleGroup.fillContextMenu(menu);
			disableStyleAction.setSelection(selection);
			if (disableStyleAction.isEnabled()) {
				menu.add(disableStyleAction);
			}
			enableStyleAction.setSelection(selection);
			if (enableStyleAction.isEnabled()) {
				menu.add(enableStyleAction);
			}
			// The compare entries are added after this named marker.
			menu.add(new Separator("group.properties")); //$NON-NLS-1$
			compareGroup.fillContextMenu(menu);
		}

		@Override
		public void dispose() {
			// The nested groups and actions made by makeActions are disposed before the base
			// group.
			compareGroup.dispose();
			styleGroup.dispose();
			disableStyleAction.dispose();
			enableStyleAction.dispose();
			super.dispose();
		}
	}
}
