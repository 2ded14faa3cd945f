package com.cyderex.bpm.ui.editors.bo;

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

/**
 * Reacts when its business-object editor is activated and when the workspace changes, queuing
 * affected .bo files for refresh and asking whether to reload when the editor's file was changed
 * on disk.
 */
public class BOEditorPartListener extends AbstractMFEditorPartListener {

	public BOEditorPartListener(BOEditor editor) {
		super(editor);
	}

	protected final BOEditor getBOEditor() {
		return (BOEditor) editor;
	}

	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		if (editorPart == editor) {
			if (handleProjectEditorActivated()) {
				return;
			}
			if (editorFileChanged()) {
				handleProjectFileChanged("The Business Object file has been changed.\nDo you want to load the changes?");
			}
		}
	}

	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		refreshChangedResources(changedResources, true);
	}

	/**
	 * Returning true descends into children. Only the listener's own project is followed; its
	 * delta queues each .bo file directly inside BusinessObjects, folders are entered only when
	 * named BusinessObjects, and the editor's own file is queued when its content changed.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta != null) {
			int flags = delta.getFlags();
			// Marker-only deltas are pruned.
			if (flags == IResourceDelta.MARKERS && delta.getAffectedChildren().length == 0) {
				return false;
			}
			IResource resource = delta.getResource();
			if (resource == null)
				return false;
			if (resource instanceof IWorkspaceRoot)
				return true;
			IProject prj = resource.getProject();
			if (prj != project)
				return false;
			if (resource instanceof IProject) {
				IProject project = (IProject) resource;
				IResource folder  = project.findMember("BusinessObjects");
				if ((folder instanceof IFolder)) {
					for (IResource res : ((IFolder) folder).members()) {
						if (res instanceof IFile && res.getName().endsWith(".bo"))
							addElementToRefresh((IFile) res);
					}
					return true;
				}
				return true;
			} 
			if (resource instanceof IFile) {
				IFile file = (IFile) resource;
				if (file.equals(editorFile)) {
					if ((flags & IResourceDelta.CONTENT) != 0){
						// When editorFileChanged reports no change, the current path is recorded
						// again before queuing.
						if (!editorFileChanged())
							setNewEditorFilePath(editorFilePath);
						addElementToRefresh(file);
					}
				}
				return false;
			}
			
			if(resource instanceof IFolder){
				IFolder folder = (IFolder) resource;
				if("BusinessObjects".equals(folder.getName())){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean handleProjectEditorActivated() {
		if (super.handleProjectEditorActivated())
			return true;
		getBOEditor().refresh();
		return false;
	}
}
