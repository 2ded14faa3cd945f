/*
 * Keeps an open global task editor in step with the workspace. When the editor's own part is
 * activated, it first lets the base class handle project-level activation, refreshing the editor
 * if the base class did not. It then asks whether to reload if the file changed on disk. As a
 * resource delta visitor it walks down only the editor's project and its GlobalTasks folder. Along
 * the way it queues the .gt files there, and the editor file after content changes, for refresh.
 */
package com.cyderex.bpm.ui.editors.gt;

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

public class GTEditorPartListener extends AbstractMFEditorPartListener {
	
	public GTEditorPartListener(GTEditor editor) {
		super(editor);
	}

	protected final GTEditor getGTEditor() {
		return (GTEditor) editor;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partActivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		// The part is fetched without restoring it, and only activation of this listener's own
		// editor is handled.
		IWorkbenchPart editorPart = partRef.getPart(false);
		if (editorPart == editor) {
			if (handleProjectEditorActivated()) {
				return;
			}
			if (editorFileChanged()) {
				handleProjectFileChanged(
					"The Global Task file has been changed.\nDo you want to load the changes?");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.AbstractMFEditorPartListener#handleSaved(java.util.Set, org.eclipse.core.resources.IProject)
	 */
	@Override
	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		// The second argument to refreshChangedResources is always true here.
		refreshChangedResources(changedResources, true);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.resources.IResourceDeltaVisitor#visit(org.eclipse.core.resources.IResourceDelta)
	 */
	@Override
	public boolean visit(IResourceDelta delta) throws CoreException {
		// Returning true descends into a delta's children and false skips them.
		if (delta == null) {
			return false;
		}
		int flags = delta.getFlags();
		// Marker-only changes are not descended into.
		if (flags == IResourceDelta.MARKERS && delta.getAffectedChildren().length == 0) {
			return false; // Avoid markers
		}
		IResource resource = delta.getResource();
		if (resource == null) {
			return false;
		}
		if (resource instanceof IWorkspaceRoot) {
			return true;
		}
		IProject prj = resource.getProject();
		// Compared by identity with the listener's project field, so deltas from any other project
		// are not descended into.
		if (prj != project) {
			return false;
		}
		if (resource instanceof IProject) {
			// This local shadows the project field and names the delta's project.
			IProject project = (IProject)resource;
			// Every .gt file in GlobalTasks is queued on a project delta. The visitor descends
			// whether or not the folder exists.
			IResource folder = project.findMember("GlobalTasks");
			if (folder instanceof IFolder) {
				for (IResource res : ((IFolder)folder).members()) {
					if (res instanceof IFile && res.getName().endsWith(".gt")) {
						addElementToRefresh((IFile)res);
					}
				}
				return true;
			}
			return true;
		}
		if (resource instanceof IFile) {
			IFile file = (IFile)resource;
			if (file.equals(editorFile)) {
				if ((flags & IResourceDelta.CONTENT) != 0) {
					if (!editorFileChanged()) {
						// Passes the current path back in when the editor has not already recorded
						// a change.
						setNewEditorFilePath(editorFilePath);
					}
					addElementToRefresh(file);
				}
			}
			return false;
		}
		if (resource instanceof IFolder) {
			IFolder folder = (IFolder)resource;
			// Only a GlobalTasks folder is descended into. Because other folders return false,
			// only one that sits directly under the project is ever reached.
			if ("GlobalTasks".equals(folder.getName())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.AbstractMFEditorPartListener#handleProjectEditorActivated()
	 */
	@Override
	protected boolean handleProjectEditorActivated() {
		// A true result from the base class tells partActivated to stop before checking for file
		// changes.
		if (super.handleProjectEditorActivated()) {
			return true;
		}
		getGTEditor().refresh();
		return false;
	}

}
