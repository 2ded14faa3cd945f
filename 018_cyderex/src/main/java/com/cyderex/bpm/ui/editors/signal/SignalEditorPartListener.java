/*
 * Watches the workbench and workspace on behalf of one SignalEditor: when the editor is activated
 * it lets the base class handle it first, then offers to reload if the file changed on disk, and
 * its resource delta visitor collects signal files to refresh. Both paths rely on the editor,
 * project and file state kept by the base class.
 */
package com.cyderex.bpm.ui.editors.signal;

import com.cyderex.commons.mf.ui.editors.AbstractMFEditorPartListener;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public class SignalEditorPartListener extends AbstractMFEditorPartListener {

	public SignalEditorPartListener(SignalEditor editor) {
		super(editor);
	}

	protected final SignalEditor getSignalEditor() {
		return (SignalEditor) editor;
	}

	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		// Only activation of this listener's own editor matters; if the base handling consumed it,
		// the reload prompt is skipped.
		if (editorPart == editor) {
			if (handleProjectEditorActivated()) return;
			if (editorFileChanged()) {
				handleProjectFileChanged("The signal file has been changed.\nDo you want to load the changes?"); 
			}
		}
	}

	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		// After a save, passes the changed resources on for refresh.
		refreshChangedResources(changedResources, true);
	}
		
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta != null) { 
			int flags = delta.getFlags();
			// marker-only changes are ignored
			if (flags == IResourceDelta.MARKERS && delta.getAffectedChildren().length == 0) return false;
			
			IResource resource = delta.getResource();
			if (resource == null) return false;
			
			// Returning true descends into children, so the workspace root is walked, deltas of
			// other projects are pruned, and a Signals folder is entered.
			if (resource instanceof IWorkspaceRoot) return true;

			final IProject prj = resource.getProject();
			
			if (prj != project) {
				return false;
			}
			
			// A project delta queues every .signal file directly inside its Signals folder, then
			// continues into children.
			if (resource instanceof IProject) {
				IProject project = (IProject) resource;
				IResource folder = project.findMember("Signals");
				if (folder instanceof IFolder) {
					for (IResource res : ((IFolder) folder).members()) {
						if (res instanceof IFile && res.getName().endsWith(".signal")) {
							addElementToRefresh((IFile) res);
						}
					}
					return true;
				}
				return true;
			}
			else if (resource instanceof IFile) {
				IFile file = (IFile) resource;
				if (file.equals(editorFile)) {
					// A content change to the editor's own file is queued for refresh; when
					// editorFileChanged reports no change, the stored file path is updated first.
					if ((flags & IResourceDelta.CONTENT) != 0) {
						if (editorFileChanged()) {
							// NOP
						} else {
							setNewEditorFilePath(editorFilePath);
						}
						addElementToRefresh(file);
					}
				}
				return false;
			}
			else if (resource instanceof IFolder) {
				IFolder folder = (IFolder) resource;
				if ("Signals".equals(folder.getName())) {
					return true;
				}
			}
		}

		return false;
	}
	
	@Override
	protected boolean handleProjectEditorActivated() {
		if (super.handleProjectEditorActivated()) return true;
		// When the base class does not handle activation, the editor recomputes its dirty state
		// and redraws.
		getSignalEditor().refresh();
		return false;
	}

}
