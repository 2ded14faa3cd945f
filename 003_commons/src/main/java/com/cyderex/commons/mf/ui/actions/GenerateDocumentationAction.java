/*
 * Workbench-window action delegate that forwards init, run and selection changes to a
 * documentation-generation action supplied by the active multi-page model editor. Delegates are
 * cached per model id, so editors that share a model id reuse the first delegate obtained. On each
 * selection change the current delegate is chosen again from the active editor. A replaced
 * delegate is given an empty selection before the new one receives the real selection.
 */
package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public final class GenerateDocumentationAction implements IWorkbenchWindowActionDelegate{
	/**
	 * Keyed by the editor's model id, filled lazily in getGenerateModelDocAction and emptied only
	 * by dispose.
	 */
	private final Map<String, AbstractGenerateModelDocAction> actionMap = new HashMap<String, AbstractGenerateModelDocAction>();
	private AbstractGenerateModelDocAction currentGenerateModelDocAction;

	/**
	 * The constructor.
	 */
	public GenerateDocumentationAction() {
		super();
	}

	/**
	 * Disposes the current delegate and then every cached one, and empties the cache.
	 */
	public final void dispose() {
		if (currentGenerateModelDocAction != null) {
			currentGenerateModelDocAction.dispose();
		}
		for (final AbstractGenerateModelDocAction action : this.actionMap.values())
				action.dispose();
		this.actionMap.clear();
	}

	/**
	 * Reaches a delegate only if selectionChanged has already chosen one.
	 */
	public final void init(final IWorkbenchWindow window) {
		if (currentGenerateModelDocAction != null) {
			currentGenerateModelDocAction.init(window);
		}
	}

	public final void run(final IAction action) {
		if (currentGenerateModelDocAction != null) {
			currentGenerateModelDocAction.run(action);
		}
	}

	public final void selectionChanged(final IAction action, ISelection selection) {
		final AbstractGenerateModelDocAction oldCurrentGenerateModelDocAction =
			this.currentGenerateModelDocAction;
		this.currentGenerateModelDocAction = getGenerateModelDocAction();
		
		// The outgoing delegate is handed an empty selection, so the last selection it saw is
		// empty rather than stale.
		if (oldCurrentGenerateModelDocAction != null
				&& oldCurrentGenerateModelDocAction != this.currentGenerateModelDocAction) {
				oldCurrentGenerateModelDocAction.selectionChanged(action, StructuredSelection.EMPTY);
		}

		// With no multi-page editor active there is no delegate, so the proxy action itself is
		// disabled.
		if (this.currentGenerateModelDocAction != null)
				this.currentGenerateModelDocAction.selectionChanged(action, selection);
		else
			action.setEnabled(false);
	}

	private final AbstractGenerateModelDocAction getGenerateModelDocAction() {
		final IEditorPart editor = Workbenches.getActiveEditor();
		if (editor instanceof MFMultiEditor) {
			final MFMultiEditor multiEditor = (MFMultiEditor) editor;
			final String modelId = multiEditor.getModelId();
			AbstractGenerateModelDocAction action = this.actionMap.get(modelId);
			// A null result from the editor is stored, but the next lookup still returns null, so
			// the editor is asked again.
			if (action == null) {
				action = multiEditor.getGenerateModelDocAction();
				this.actionMap.put(modelId, action);
			}
			return action;
		}

		return null;
	}
}
