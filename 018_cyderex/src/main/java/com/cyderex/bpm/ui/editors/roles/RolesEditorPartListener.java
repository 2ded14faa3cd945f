/*
 * Watches part and resource events on behalf of one RolesEditor, building on
 * AbstractMFEditorPartListener. When the editor is activated, either the base class handles
 * project activation or the user is offered a reload if the roles file changed. The resource-delta
 * visitor queues the project's Roles.rl and the edited file for refresh.
 */
package com.cyderex.bpm.ui.editors.roles;

import com.cyderex.commons.mf.ui.editors.AbstractMFEditorPartListener;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

public class RolesEditorPartListener extends AbstractMFEditorPartListener {
	public RolesEditorPartListener(RolesEditor editor) {
		super(editor);
	}

	protected final RolesEditor getRolesEditor() {
		return (RolesEditor) editor;
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		if (editorPart == editor) {
			if (handleProjectEditorActivated()) {
				return;
			}
			if (editorFileChanged()) {
				handleProjectFileChanged("The Roles file has been changed.\nDo you want to load the changes?");
			}
		}
	}

	@Override
	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		refreshChangedResources(changedResources, true);
	}

	/**
	 * Marker-only deltas with no children are skipped. The workspace root is descended into, while
	 * other projects are skipped. A project delta queues its Roles.rl. A content change to the
	 * edited file is queued, and the editor path is reset first when the file is not counted as
	 * changed. Files return false because they have no children to visit.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta != null) {
			int flags = delta.getFlags();
			if (flags == IResourceDelta.MARKERS && delta.getAffectedChildren().length == 0) {
				return false;
			}
			IResource resource = delta.getResource();
			if (resource == null) {
				return false;
			}
			if (resource instanceof IWorkspaceRoot) {
				return true;
			}
			IProject prj = resource.getProject();
			if (prj != project) {
				return false;
			}
			if (resource instanceof IProject) {
				IProject project = (IProject) resource;
				IResource rolesFile = project.findMember("Roles.rl");
				if (rolesFile instanceof IFile) {
					addElementToRefresh((IFile) rolesFile);
				}
				return true;
			} else if (resource instanceof IFile) {
				IFile file = (IFile) resource;
				if (file.equals(editorFile) && (flags & IResourceDelta.CONTENT) != 0) {
					if (!editorFileChanged()) {
						setNewEditorFilePath(editorFilePath);
					}
					addElementToRefresh(file);
				}
				return false;
			}
		}
		return false;
	}

	@Override
	protected boolean handleProjectEditorActivated() {
		if (super.handleProjectEditorActivated()) {
			return true;
		}
		getRolesEditor().refresh();
		return false;
	}

}
