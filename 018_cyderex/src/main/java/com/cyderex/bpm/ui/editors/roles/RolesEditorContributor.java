/*
 * Supplies the Undo and Redo toolbar buttons for roles editors. init creates two label retarget
 * actions that follow part activation on the page, and contributeToToolBar places them.
 * setActiveEditor points each registered id at the matching handler in the active editor's
 * ActionRegistry.
 */
package com.cyderex.bpm.ui.editors.roles;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.LabelRetargetAction;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.part.EditorActionBarContributor;

public class RolesEditorContributor extends EditorActionBarContributor {
	private ActionRegistry registry = new ActionRegistry();
	/**
	 * Ids in registration order; setActiveEditor walks this list to install the global handlers.
	 */
	private List<String> actionIds = new ArrayList<String>();
	/**
	 * Kept so dispose can remove each action from the page's part listeners.
	 */
	private List<RetargetAction> retargetActions = new ArrayList<RetargetAction>();

	/**
	 * getPage is already set here, because the workbench's init(bars, page) stores the page before
	 * calling init(bars). The actions must exist before super.init, which builds the toolbar.
	 */
	public void init(IActionBars bars) {
		addRetargetAction(new UndoRetargetAction());
		addRetargetAction(new RedoRetargetAction());
		super.init(bars);
	}

	protected IAction getAction(String id) {
		return registry.getAction(id);
	}

	protected void addAction(IAction action) {
		registry.registerAction(action);
		actionIds.add(action.getId());
	}

	/**
	 * A retarget action is also a part listener, so adding it to the page lets it follow the
	 * active part's handler.
	 */
	protected final void addRetargetAction(RetargetAction action) {
		addAction(action);
		retargetActions.add(action);
		getPage().addPartListener(action);
	}

	public void contributeToToolBar(IToolBarManager tbm) {
		tbm.add(getAction(ActionFactory.UNDO.getId()));
		tbm.add(getAction(ActionFactory.REDO.getId()));
	}

	public final void dispose() {
		super.dispose();
		for (RetargetAction action : retargetActions) {
			getPage().removePartListener(action);
		}
		registry.dispose();
	}

	/**
	 * The part is cast to RolesEditor, so this contributor expects only roles editors. Each id
	 * gets the handler that the editor's init registered under the same id.
	 */
	public void setActiveEditor(IEditorPart part) {
		RolesEditor editor = (RolesEditor) part;
		ActionRegistry registry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
		IActionBars bars = getActionBars();
		for (String id : actionIds) {
			bars.setGlobalActionHandler(id, registry.getAction(id));
		}
		bars.updateActionBars();
	}

	private static final class RedoRetargetAction extends LabelRetargetAction {
		public RedoRetargetAction() {
			// Formatting with an empty argument gives "&Redo ", which trim reduces to "&Redo".
			super(ActionFactory.REDO.getId(), MessageFormat.format("&Redo {0}", "").trim());
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
		}
	}

	private static final class UndoRetargetAction extends LabelRetargetAction {

		public UndoRetargetAction() {
			// Likewise gives "&Undo" once the trailing space is trimmed.
			super(ActionFactory.UNDO.getId(), MessageFormat.format("&Undo {0}", "").trim());
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
		}
	}
}
