/*
 * Forwards a workbench window action to the export action of the active MFMultiEditor, so one menu
 * entry serves every model type. Each editor's export action is fetched once per model id and
 * cached in actionMap. selectionChanged finds the current action again on every call and clears
 * the selection of the action it replaces. With no MFMultiEditor active, the action is disabled
 * and run does nothing.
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

public final class GenerateDiagramImageAction
        implements IWorkbenchWindowActionDelegate {

    /**
     * Export actions keyed by model id; an entry is added on first use and kept until dispose.
     */
    private final Map<String, ExportDiagramImageAction> actionMap =
            new HashMap<String, ExportDiagramImageAction>();

    /**
     * Action for the active editor as of the last selectionChanged; null when no MFMultiEditor was
     * active.
     */
    private ExportDiagramImageAction currentGenerateDiagramImageAction;

    @Override
    public final void dispose() {
        if (currentGenerateDiagramImageAction != null) {
            currentGenerateDiagramImageAction.dispose();
        }
        for (ExportDiagramImageAction action : actionMap.values()) {
            action.dispose();
        }
        actionMap.clear();
    }

    @Override
    public final void init(IWorkbenchWindow window) {
        if (currentGenerateDiagramImageAction != null) {
            currentGenerateDiagramImageAction.init(window);
        }
    }

    @Override
    public final void run(IAction action) {
        // The export action's own checks decide whether anything is exported.
        if (currentGenerateDiagramImageAction != null) {
            currentGenerateDiagramImageAction.run();
        }
    }

    @Override
    public final void selectionChanged(IAction action, ISelection selection) {
        ExportDiagramImageAction oldCurrentGenerateDiagramImageAction =
                currentGenerateDiagramImageAction;
        currentGenerateDiagramImageAction = getExportDiagramImageAction();
        if (oldCurrentGenerateDiagramImageAction != null
                && oldCurrentGenerateDiagramImageAction != currentGenerateDiagramImageAction) {
            oldCurrentGenerateDiagramImageAction
                    .setSelection(StructuredSelection.EMPTY);
        }
        if (currentGenerateDiagramImageAction != null) {
            currentGenerateDiagramImageAction
                    .selectionChanged(action, selection);
        } else {
            // No MFMultiEditor is active, so there is no export action to enable.
            action.setEnabled(false);
        }
    }

    /**
     * Returns null for any editor that is not an MFMultiEditor; the editor's
     * getExportDiagramImageAction is called only when its model id has no cached entry.
     */
    private final ExportDiagramImageAction getExportDiagramImageAction() {
        IEditorPart editor = Workbenches.getActiveEditor();
        if (editor instanceof MFMultiEditor) {
            MFMultiEditor multiEditor = (MFMultiEditor) editor;
            String modelId = multiEditor.getModelId();
            ExportDiagramImageAction action = actionMap.get(modelId);
            if (action == null) {
                action = multiEditor.getExportDiagramImageAction();
                actionMap.put(modelId, action);
            }
            return action;
        }
        return null;
    }
}
