/*
 * Supplies the action bars for GTEditor, whose toolbar holds Undo and Redo retarget actions. On
 * init the retarget actions are registered in a local registry and as page part listeners. The
 * base init then fills the toolbar from that registry. Whenever a GTEditor becomes active,
 * setActiveEditor binds each registered id to the handler with the same id in that editor's own
 * registry, so the toolbar buttons run the active editor's Undo and Redo.
 */
package com.cyderex.bpm.ui.editors.gt;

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

public class GTEditorContributor extends EditorActionBarContributor {

	private ActionRegistry registry = new ActionRegistry();
	/**
	 * Ids in registration order; setActiveEditor binds a global handler for each one.
	 */
	private List<String> actionIds = new ArrayList<String>();
	private List<RetargetAction> retargetActions = new ArrayList<RetargetAction>();

	@Override
	public void init(IActionBars actionBars) {
		// These are added before super.init because the base init calls contributeToToolBar, which
		// looks the actions up in the registry.
		addRetargetAction(new UndoRetargetAction());
		addRetargetAction(new RedoRetargetAction());
		super.init(actionBars);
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
		// As part listeners, the retarget actions follow part activation and update their
		// enablement and label from the handler bound to the active part.
		getPage().addPartListener(action);
	}

	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		toolBarManager.add(getAction(ActionFactory.UNDO.getId()));
		toolBarManager.add(getAction(ActionFactory.REDO.getId()));
	}

	@Override
	public final void dispose() {
		super.dispose();
		// Each retarget action was added to the page as a part listener, so it is removed here
		// before the registry is disposed.
		for (RetargetAction ra : retargetActions)
			getPage().removePartListener(ra);
		registry.dispose();
	}

	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		// The cast means this contributor only works with GTEditor parts; the editor's registry is
		// reached through getAdapter.
		GTEditor editor = (GTEditor) targetEditor;
		ActionRegistry registry = (ActionRegistry) editor
				.getAdapter(ActionRegistry.class);
		IActionBars bars = getActionBars();
		for (String id : actionIds) {
			bars.setGlobalActionHandler(id, registry.getAction(id));
		}
		bars.updateActionBars();
	}

	private final static class UndoRetargetAction extends LabelRetargetAction {

		public UndoRetargetAction() {
			// Formatting with an empty argument gives "&Undo " and the trim yields "&Undo";
			// RedoRetargetAction builds its label the same way.
			super(ActionFactory.UNDO.getId(), MessageFormat.format(
					"&Undo {0}", "").trim());
			ISharedImages workbenchImages = PlatformUI.getWorkbench()
					.getSharedImages();
			setImageDescriptor(workbenchImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
			setDisabledImageDescriptor(workbenchImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
		}
	}

	private final static class RedoRetargetAction extends LabelRetargetAction {

		public RedoRetargetAction() {
			super(ActionFactory.REDO.getId(), MessageFormat.format(
					"&Redo {0}", "").trim());
			ISharedImages workbenchImages = PlatformUI.getWorkbench()
					.getSharedImages();
			setImageDescriptor(workbenchImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
			setDisabledImageDescriptor(workbenchImages
					.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
		}
	}
}
