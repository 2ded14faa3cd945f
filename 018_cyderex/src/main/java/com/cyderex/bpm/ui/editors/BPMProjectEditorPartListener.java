/*
 * Watches workbench part events and workspace resource deltas for one BPM multi-editor. When the
 * editor is activated, it offers to reload a changed model file and, once per listener, posts an
 * explorer refresh of the edited file. When the editor closes, it releases the editor's task
 * colors. The delta visitor descends only through the editor's own project, takes over the new
 * path of a moved model file, and queues the edited file for refresh when its content changes. A
 * static helper saves dirty editors across the model's project and its referenced projects.
 */
package com.cyderex.bpm.ui.editors;

import com.cyderex.bpm.model.IBPMProject;
import com.cyderex.bpm.ui.BPMModelPersister;
import com.cyderex.bpm.ui.figures.TaskColorsManager;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMultiEditorPartListener;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Listens to part lifecycle.
 */
public class BPMProjectEditorPartListener  extends AbstractMultiEditorPartListener
{
	/**
	 * Used as the filter passed by saveDirtyEditors. It returns true only for an IFile whose
	 * project-relative path is not a BPM model file name, and false for BPM files and for anything
	 * that is not an IFile.
	 */
	public static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {
		public boolean evaluate(Object object) {
			if (object instanceof IFile) {
				IFile file = (IFile) object;
				if (!BPMModelPersister.isBPMFileName(file.getProjectRelativePath().toString())) {
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Guards the one-time explorer refresh. It is set even when the input is not an existing file,
	 * so later activations never retry the refresh.
	 */
	private boolean alreadyRefreshed = false;

	public BPMProjectEditorPartListener(MFMultiEditor mfBPMProjectEditor) {
		super(mfBPMProjectEditor);
	}

	/**
	 * The automatic showing of the outline pane is disabled for BPM.
	 */
	@Override
	public boolean enableOutlineAutoShowing() {
		return false;
	}

	/**
	 * Handles the activation of the editor: offers to reload a changed model
	 * file and refreshes the explorers on the edited file once.
	 */
	@Override
	public void partActivated(final IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		if (editorPart == editor) {
			// When the base handler reports the activation as handled, the reload prompt and the
			// refresh are both skipped.
			if (handleProjectEditorActivated()) {
				return;
			}
			// Checks if the BPM file has been changed
			if (editorFileChanged()) {
				handleProjectFileChanged("The BPM model file has been changed.\nDo you want to load the changes?");
			}
			try{
				if(!alreadyRefreshed){
					IEditorInput editorInput = getMultiEditor().getEditorInput();
					final IFile file = editorInput instanceof IFileEditorInput ? ((IFileEditorInput)editorInput).getFile() : null;
					if(file!=null && file.exists()){
						// The refresh is posted with asyncExec, so it runs on the UI thread after
						// this event returns. Its failures are logged inside the runnable because
						// they happen outside this try block.
						Display.getDefault().asyncExec(new Runnable(){
							@Override
							public void run(){
								try{
									MFExplorerHelper.refresh(new IResource[]{file}, true, MFExplorerHelper.findMFExplorerIds());
								}catch(Throwable th){
									WRUIStartupPlugin.logException(th, "com.cyderex.commons.mf.ui");
		          }
							}
						});
					}
					alreadyRefreshed = true;
				}
			} catch (Throwable th) {
	      WRUIStartupPlugin.logException(th, "com.cyderex.bpm.ui");
      }
		}
	}

	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == editor) {
			TaskColorsManager.getDefault().dispose((MFMultiEditor)editor);
		}
		super.partClosed(partRef);
	}

	/**
	 * Refreshes the resources changed by the save.
	 * 
	 * @param changedResources resources
	 * @param project project
	 */
	@Override
	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		// The project argument is not used; only the saved files are refreshed.
		refreshChangedResources(changedResources, true);
	}

	/**
	 * Returning true descends into children. Only the workspace root and containers of the edited
	 * project are descended into. Marker-only deltas, resources of other projects and
	 * files stop the descent.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta != null) {
			int kind = delta.getKind();
			int flags = delta.getFlags();
			
			// A delta whose flags equal MARKERS exactly, with no affected children, stops the
			// descent. A delta with MARKERS|CONTENT, for example, does not match and continues.
			if (flags == IResourceDelta.MARKERS && delta.getAffectedChildren().length == 0)
			{
				return false;
			}
			
			IResource resource = delta.getResource();
			if (resource == null) {
				return false;
			}
			if (resource instanceof IWorkspaceRoot) {
				return true;
			}
			final IProject prj = resource.getProject();
			// Compared by reference against the project held by the base listener, so resources of
			// every other project are skipped.
			if (prj != project) {
				return false;
			}
			if (resource instanceof IContainer) {
				return true;
			}
			if (resource instanceof IFile) {
				IFile file = (IFile) resource;
				// Checks if the BPM project file has been moved
				if (BPMModelPersister.isBPMFileName(file.getName()) && (kind & IResourceDelta.REMOVED) != 0 && (IResourceDelta.MOVED_TO & flags) != 0) {
					setNewEditorFilePath(delta.getMovedToPath());
					return false;
				} else if (file.equals(editorFile)) {
					// Checks if the BPM project file has been added/removed or its content changed
					if ((kind & IResourceDelta.ADDED) != 0 && !editorFileChanged()) {
						setNewEditorFilePath(editorFilePath);
					}
					if ((kind & IResourceDelta.REMOVED) != 0 && !editorFileChanged()) {
						setNewEditorFilePath(editorFilePath);
					}
					if ((flags & IResourceDelta.CONTENT) != 0) {
						if (!editorFileChanged()) {
							setNewEditorFilePath(editorFilePath);
						}
						// A content change always queues the file for refresh, whether or not the
						// path was set again.
						addElementToRefresh(file);
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Gathers the model file's project and any referenced projects into a set, so duplicates
	 * collapse, and then delegates to MFEditorHelper with DIRTY_EDITOR_EVALUATOR. Returns true
	 * without saving when the model has no file or the file has no project. The escludeBPMProject
	 * flag is passed through unchanged.
	 */
	public static boolean saveDirtyEditors(IBPMProject bpmProject, boolean escludeBPMProject) {
		IFile file = MFPlugin.getDefault().getFile(bpmProject);
		if (file == null) {
			return true;
		}
		IProject project = file.getProject();
		if (project == null) {
			return true;
		}
		Set<IProject> projects = new HashSet<IProject>();
		projects.add(project);
		IProject[] referencedProjects = MFUIPlugin.getDefault().getReferencedProjects(bpmProject);
		if (referencedProjects != null) {
			projects.addAll(Arrays.asList(referencedProjects));
		}
		return MFEditorHelper.saveDirtyEditors(projects, escludeBPMProject, DIRTY_EDITOR_EVALUATOR);
	}
}
