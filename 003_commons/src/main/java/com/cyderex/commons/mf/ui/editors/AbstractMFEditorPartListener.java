/*
 * Watches one editor's workbench part lifecycle, its multi-editor save events and workspace
 * resource changes. When its editor opens, it registers for POST_CHANGE events and re-applies the
 * active graph viewer's selection; when the editor closes, it unregisters and asks the editor to
 * check for memory leaks. Resource events are ignored while a save runs (between aboutToSave and
 * saved) or while isClosing is true. Otherwise the delta is visited by the subclass's visit, which
 * gathers files through addElementToRefresh, and the gathered files go to refreshChangedResources
 * on the UI thread. A pending new path for the editor's file is also tracked;
 * handleProjectFileChanged reopens the editor with it and then clears it.
 */
package com.cyderex.commons.mf.ui.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.commons.startup.commons.resources.ResourceChangeListenerTester;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;

public abstract class AbstractMFEditorPartListener implements IPartListener2, IMFMultiEditorSaveListener,
        IResourceChangeListener, IResourceDeltaVisitor {

    /**
     * While true, resourceChanged drops every event. If saved never follows aboutToSave, it stays
     * true.
     */
    private boolean saving = false;

    /**
     * Null means no pending change. A non-null value marks the editor file as changed and is
     * handed to reopenEditor as the new path.
     */
    private IPath newEditorFilePath = null;

    protected final IMFEditorPart editor;
    /**
     * editorFile, editorFilePath and project are all null when the editor input is not file based.
     */
    protected final IFile editorFile;
    protected final IPath editorFilePath;
    protected final IProject project;

    /**
     * Files gathered during one delta visit; cleared before and after each event.
     */
    private final Set<IFile> elementToRefresh = new HashSet<>();

    public AbstractMFEditorPartListener(IMFEditorPart editor) {
        this.editor = editor;
        IEditorInput editorInput = editor.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            this.editorFile = ((IFileEditorInput) editorInput).getFile();
            this.project = editorFile.getProject();
            this.editorFilePath = editorFile.getFullPath();
        } else {
            this.editorFile = null;
            this.project = null;
            this.editorFilePath = null;
        }
    }

    protected final boolean isSaving() {
        return saving;
    }

    /**
     * An editor that cannot be closing while it gets resource changes keeps this false; the multi
     * editor's listener asks its editor.
     */
    protected boolean isClosing() {
        return false;
    }

    protected final boolean editorFileChanged() {
        if (newEditorFilePath != null) {
            return true;
        }
        return false;
    }

    protected final IPath getNewEditorFilePath() {
        return newEditorFilePath;
    }

    protected final void setNewEditorFilePath(IPath newEditorFilePath, Object reason) {
        IPath oldEditorFilePath = this.newEditorFilePath;
        boolean wasNull = this.newEditorFilePath == null;
        // The path is stored before the debug block, so errors in debug output, which are caught
        // and printed, never undo the change.
        this.newEditorFilePath = newEditorFilePath;
        try {
            if (MFUIDebug.BUG_3944.isEnabled()) {
                MFUIDebug.BUG_3944.debug(this.getClass() + "(" + this.editor + ").setNewEditorFilePath %s => %s due:\n%s", oldEditorFilePath, newEditorFilePath, reason);
            }
            // Dumps the delta only when the state moves from no pending change to a pending one
            // and the reason is a resource delta.
            if (MFUIDebug.BUG_3944.isEnabled() && wasNull && editorFileChanged() && reason instanceof IResourceDelta) {
                IResourceDelta delta = (IResourceDelta) reason;
                System.out.println("Model file has been changed:");
                System.out.println("newEditorFilePath=" + newEditorFilePath);
                ResourceChangeListenerTester.printOut(null, delta, System.out);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected final void setNewEditorFilePath(IPath newEditorFilePath) {
        setNewEditorFilePath(newEditorFilePath, null);
    }

    protected final void resetFileChanged() {
        if (MFUIDebug.BUG_3944.isEnabled()) {
            MFUIDebug.BUG_3944.debug(this.getClass() + "(" + this.editor + ").resetFileChanged");
        }
        setNewEditorFilePath(null, null);
    }

    @Override
    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partHidden(IWorkbenchPartReference partRef) {
    }

    @Override
    public void partInputChanged(IWorkbenchPartReference partRef) { }

    @Override
    public void partVisible(IWorkbenchPartReference partRef) {
    }

    @Override
    public final void aboutToSave(IProject project) {
        // The flag is set before the subclass hook runs, so events raised during the hook are
        // ignored too.
        saving = true;
        handleAboutToSave(project);
    }

    protected void handleAboutToSave(IProject project) { }
    
    @Override
    public final void saved(Set<IFile> modifiedFiles, IProject project) {
        // The flag is cleared first, so changes raised from handleSaved are processed normally.
        saving = false;
        handleSaved(modifiedFiles, project);
    }

    protected void handleSaved(Set<IFile> changedResources, IProject project) { }
    
    @Override
    public void partOpened(IWorkbenchPartReference partRef) {
        // getPart(false) does not restore the part; only this listener's own editor is handled.
        if (partRef.getPart(false) == this.editor) {
            try {
                // Re-apply the current selection of the active graph editor
                Displays.getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!(editor instanceof MFMultiEditor))
                                return;
                            final MFMultiEditor multiEditor = (MFMultiEditor) editor;
                            final MFGraphEditor graphEditor = multiEditor.getActiveGraphEditor();
                            if (graphEditor == null)
                                return;
                            MFScrollingGraphicalViewer graphicalViewer = graphEditor.getGraphicalViewer();
                            ISelection selection = graphicalViewer.getSelection();
                            graphicalViewer.setSelection(StructuredSelection.EMPTY);
                            graphicalViewer.setSelection(selection);
                        } catch (Throwable t) {
                            Logs.logError(t, MFUIPlugin.getDefault().getBundle());
                        }
                    }

                });
            } catch (Throwable t) {
                Logs.logError(t, MFUIPlugin.getDefault().getBundle());
            }
            // Registration happens even if scheduling the selection work failed; partClosed
            // removes it.
            ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
        }
    }

    @Override
    public void partClosed(IWorkbenchPartReference partRef) {
        if (partRef.getPart(false) == this.editor) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
            // Runs only after unregistering, so this listener no longer holds the editor through
            // the workspace.
            editor.checkMemoryLeak();
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPartReference partRef) {

    }

    @Override
    public void opening(IProject project) {
    }

    @Override
    public void activeGraphEditorChanged(MFGraphEditor graphEditor) {
    }

    protected final boolean handleProjectFileChanged(String message) {
        // Reopens with the pending path, then clears that path whatever the helper returns.
        boolean res = MFEditorHelper.reopenEditor(this.editor, "File Changed", message, getNewEditorFilePath());
        resetFileChanged();
        return res;
    }

    protected final void addElementToRefresh(IFile elementToRefresh) {
        this.elementToRefresh.add(elementToRefresh);
    }

    protected final void addElementToRefresh(Collection<? extends IFile> elementsToRefresh) {
        this.elementToRefresh.addAll(elementsToRefresh);
    }
    
    @Override
    public final void resourceChanged(IResourceChangeEvent event) {
        // Only POST_CHANGE events are handled, matching the registration in partOpened.
        if (event == null || event.getType() != IResourceChangeEvent.POST_CHANGE) {
            return;
        }
        
        if (isSaving()) {
            return;
        }

        if (isClosing()) {
            return;
        }
        
        try {
            // Cleared first so files from an earlier event cannot carry over. If the visit throws
            // a CoreException it is logged, and the files gathered so far are still refreshed.
            elementToRefresh.clear();
            event.getDelta().accept(this);
        } catch (CoreException e) {
            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
        }

        try {
            if (!elementToRefresh.isEmpty()) {
                // Copied because the finally block clears the shared set. syncExec blocks the
                // notifying thread until the refresh is done, and false is passed for
                // isEditorContextModelProject.
                final Set<IFile> files = new HashSet<>(elementToRefresh);
                editor.getEditorSite().getWorkbenchWindow().getWorkbench().getDisplay().syncExec(new Runnable() {
                    public void run() {
                        refreshChangedResources(files, false);
                    }
                });
            }
        } finally {
            elementToRefresh.clear();
        }
    }

    protected void refreshChangedResources(Set<IFile> files, boolean isEditorContextModelProject) {
        
    }

    protected void handleRefreshProjects(Set<IProject> projects) { }
    
    /**
     * Set once a close has been scheduled, so later calls return true without scheduling again.
     */
    private boolean closing = false;

    /**
     * Returns false when the editor has no file input or its file still exists. Otherwise it
     * returns the result of asking, through reopenEditor, whether to close the editor.
     */
    protected boolean handleProjectEditorActivated() {

        if (editorFile != null && !editorFile.exists()) {
            if (RunningMode.isTestsMode() && "".equals("xxxxxx")) {
                if (closing)
                    return true;
                closing = true;
                Displays.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        try {
                            Workbenches.getActivePage().closeEditor(editor, false);
                        } catch (Exception e) {
                            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                        }
                    }
                });
                return true;
            }
            // No new path is passed, since the file is gone rather than moved.
            return MFEditorHelper.reopenEditor(this.editor, "Close non existing file", "The file " + editorFile.getFullPath()
                    + " doesn't exists anymore.\nClose this editor?", null);
        }
        return false;
    }
    
    
}
