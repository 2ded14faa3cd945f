package com.cyderex.bpm.ui.editors.bo;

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

/**
 * Adds undo and redo toolbar buttons for business-object editors and, whenever one becomes active,
 * binds the global print, undo and redo handlers to the actions in that editor's own registry. The
 * retarget actions sit in this contributor's registry and listen to page part events; dispose
 * detaches them again.
 */
public class BOEditorContributor extends EditorActionBarContributor {

	private ActionRegistry registry;
	private List<String> actionIds;
	private List<RetargetAction> retargetActions;

	public BOEditorContributor() {
		actionIds = new ArrayList<String>();
		registry = new ActionRegistry();
		retargetActions = new ArrayList<RetargetAction>();
	}

	/**
	 * The retarget actions must be registered before super.init, which calls contributeToToolBar
	 * and looks them up by id; actionIds ends as print, undo, redo.
	 */
	public void init(IActionBars bars) {
		actionIds.add(ActionFactory.PRINT.getId());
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

	protected final void addRetargetAction(RetargetAction action) {
		addAction(action);
		retargetActions.add(action);
		// As a part listener the action follows the active part and uses that part's global
		// handler.
		getPage().addPartListener(action);
	}

	public void contributeToToolBar(IToolBarManager tbm) {
		tbm.add(getAction(ActionFactory.UNDO.getId()));
		tbm.add(getAction(ActionFactory.REDO.getId()));
	}

	public final void dispose() {
		super.dispose();
		for (RetargetAction action : retargetActions)
			getPage().removePartListener(action);
		registry.dispose();
	}

	public void setActiveEditor(IEditorPart part) {
		// Assumes every editor using this contributor is a BOEditor; each collected id is bound to
		// the action of the same id in that editor's registry, e.g. its UndoActionHandler for
		// undo.
		BOEditor editor = (BOEditor) part;
		ActionRegistry registry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
		IActionBars bars = getActionBars();
		for (String id : actionIds)
			bars.setGlobalActionHandler(id, registry.getAction(id));
		bars.updateActionBars();
	}

	private static final class UndoRetargetAction extends LabelRetargetAction {
		public UndoRetargetAction() {
			// Formatting with an empty argument and trimming gives "&Undo"; LabelRetargetAction
			// then shows the label of whichever handler is active.
			super(ActionFactory.UNDO.getId(), MessageFormat.format("&Undo {0}", new String[] { "" }).trim());
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
		}
	}

	private static final class RedoRetargetAction extends LabelRetargetAction {
		public RedoRetargetAction() {
			super(ActionFactory.REDO.getId(), MessageFormat.format("&Redo {0}", new String[] { "" }).trim());
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
			setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
		}
	}
}
