/*
 * Connects one multi-page model editor to workbench part events and to unit and components model
 * change notifications. It turns those events into prompts to reopen or reload the project, and
 * those prompts appear only later. The model listeners and the resource delta visitor do no UI
 * work. They set flags or queue files for refresh, and partActivated acts on that pending state
 * when the editor next gains focus. The model listeners are registered in partOpened and removed
 * in partClosed. Open and save hooks keep the local changes cache and team labels in step with the
 * project.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AbstractMultiEditorPartListener;
import com.cyderex.commons.mf.ui.editors.IMFEditorPart;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsDelta;
import com.cyderex.ide.components.core.ComponentsModelChangedEvent;
import com.cyderex.ide.components.core.IComponentsModelChangedListener;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.ui.MultiFileProjectSaver;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;
import com.cyderex.ide.ui.figures.PackageColorsManager;
import com.cyderex.ide.ui.grid.views.GridContentOutlinePage;
import com.cyderex.ide.ui.grid.views.GridView;
import com.cyderex.ide.ui.grid.views.GridViewPage;
import com.cyderex.ide.ui.viewers.LocalChangesCache;
import com.cyderex.ide.ui.viewers.TeamLabelManager;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitModelChangedListener;
import com.cyderex.ide.units.core.IUnitModelElement;
import com.cyderex.ide.units.core.UnitModelChangedEvent;
import com.cyderex.ide.units.core.UnitModelElementDelta;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class WebProjectEditorPartListener extends
		AbstractMultiEditorPartListener implements IUnitModelChangedListener,
		IComponentsModelChangedListener {
	
	/**
	 * Passed to MFEditorHelper.saveDirtyEditors as the acceptance test for dirty editor inputs.
	 * Anything that is not an IFile is rejected, and so is a file whose project-relative path is
	 * exactly "Model.wr". Every other file is accepted, so "web/Model.wr" passes because only the
	 * full relative path is compared.
	 */
	private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {

		public boolean evaluate(Object object) {
			if (!(object instanceof IFile)) {
				return false;
			} else {
				if ("Model.wr"
						.equals(((IFile) object).getProjectRelativePath()
								.toString()))
					return false;
				return true;
			}
		}
	};
	
	/**
	 * Set by either model change callback and read on the next activation of the editor;
	 * handleComponentsModelChanged resets it before prompting.
	 */
	private boolean componentsModelChanged = false;
	/**
	 * Set by visit when the .project file of the editor's project changes content; cleared only
	 * inside handleDescriptionProjectFileChanged.
	 */
	private boolean descriptionProjectFileChanged = false;
	/**
	 * Makes the identifier check in handleCheckIds run at most once per listener, whether it
	 * succeeds, finds nothing or throws.
	 */
	private boolean checkedIds = false;

	public WebProjectEditorPartListener(MFMultiEditor editor) {
		super(editor);
	}
	
	/**
	 * Automatic outline showing is turned off only while the debug perspective is active; every
	 * other perspective allows it.
	 */
	@Override
	public boolean enableOutlineAutoShowing() {
		if ("org.eclipse.debug.ui.DebugPerspective".equals(MFUIPlugin.getPerspectiveId()))
			return false;
		else
			return true;
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		if (editorPart == editor) {
			if (handleProjectEditorActivated()) {
				return;
			}
			if (componentsModelChanged) {
				handleComponentsModelChanged();
			} else if (editorFileChanged()) {
				handleProjectFileChanged("The CydeRex model file has been changed.\nDo you want to load the changes?");
			} else if (descriptionProjectFileChanged) {
				// The description change is acted on only when the model's
				// enableProjectDependencies attribute is exactly "true"; a null root or any other
				// value skips the prompt.
				IMFRootElement rootElement = getMultiEditor().getInputModel();
				if (rootElement != null) {
					String value = rootElement.valueOf("@enableProjectDependencies");
					if ("true".equals(value)) {
						handleDescriptionProjectFileChanged();
					}
				}
			} else {
				handleCheckIds(); 
			}
			GridView.recomputeGridViewPage();
		} else if (editorPart instanceof GridView) {
			IPage viewPage = ((GridView) editorPart).getCurrentPage();
			if (viewPage instanceof GridViewPage) {
				GridViewPage gridViewPage = (GridViewPage) viewPage;
				if (editor == gridViewPage
						.getAdapter(WebProjectEditor.class)) {
					handleGridViewActivated(gridViewPage);
				}
			}
		}
	}
	
	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		// Removes both model listeners added in partOpened and releases the package colors kept
		// for this editor, before the inherited close handling runs.
		if (part == editor) {
			ComponentsCore.getDefault().removeModelChangedListener(this);
			UnitsPlugin.getDefault().getUnitModelManager()
					.removeModelChangedListener(this);
			PackageColorsManager.getDefault().dispose((MFMultiEditor) editor);
		}
		super.partClosed(partRef);
	}
	
	@Override
	public void partDeactivated(IWorkbenchPartReference partRef) {
		IWorkbenchPart editorPart = partRef.getPart(false);
		if (editorPart instanceof GridView) {
			IPage viewPage = ((GridView) editorPart).getCurrentPage();
			if (viewPage instanceof GridViewPage) {
				GridViewPage gridViewPage = (GridViewPage) viewPage;
				if (editor == gridViewPage
						.getAdapter(WebProjectEditor.class)) {
					handleGridViewDeactivated(gridViewPage);
				}
			}
		}
		super.partDeactivated(partRef);
	}

	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		IWorkbenchPart part = partRef.getPart(false);
		// Registers for model changes only when this editor itself opens; other parts that open
		// are passed straight to the inherited handler.
		if (part == editor) {
			UnitsPlugin.getDefault().getUnitModelManager()
					.addModelChangedListener(this);
			ComponentsCore.getDefault().addModelChangedListener(this);
		}
		super.partOpened(partRef);
	}
	
	public void unitModelChanged(UnitModelChangedEvent event) {
		// Only records that a relevant change happened; the reopen prompt waits until the editor
		// is next activated.
		if (affect(event)) {
			componentsModelChanged = true;
		}
	}
	
	public void componentsModelChanged(ComponentsModelChangedEvent event) {
		if (affect(event)) {
			componentsModelChanged = true;
		}
	}
	
	private boolean affect(ComponentsModelChangedEvent event) {
		// Scopes a components event to the projects the model references. A null array applies no
		// project filter, so any major event counts. An empty array means the model references
		// nothing, so no event counts. Example: with referenced projects {A, B} and an event that
		// adds project C, the sets are disjoint and the result is false.
		IMFRootElement rootElem = MFPlugin.getDefault()
				.getModel(editorFile);
		IProject[] referencedProjects = MFUIPlugin.getDefault()
				.getReferencedProjects(rootElem);
		if (referencedProjects == null) {
			return isMajorEvent(event, null);
		} else if (referencedProjects.length == 0) {
			return false;
		} else {
			return isMajorEvent(event, Sets.newHashSet(referencedProjects));
		}
	}

	private boolean isMajorEvent(
			ComponentsModelChangedEvent event,
			Set<IProject> referencedProjects) {
		// Collects the workspace projects touched by project additions or removals, validation
		// rule changes, or an added, changed or removed file ending in "/Images/16.png"; all other
		// delta types are ignored. The result is true only if something was collected and it
		// either has no filter or overlaps the referenced projects.
		Set<IProject> changedProjects = Sets.newHashSet();
		for (Iterator<?> iterator = event.getDeltas().iterator(); iterator
				.hasNext();) {
			ComponentsDelta delta = (ComponentsDelta) iterator.next();
			IComponentsProject compPrj = null;
			switch (delta.getType()) {
			default:
				break;
			
			case PROJECT_ADDED:
			case PROJECT_REMOVED:
			case VALIDATION_RULE_ADDED:
			case VALIDATION_RULE_CHANGED:
			case VALIDATION_RULE_REMOVED:
				compPrj = delta.getProject();
				if (compPrj != null && compPrj.getWorkspaceProject() != null) {
					changedProjects.add(compPrj.getWorkspaceProject());
				}
				break;

			case FILE_ADDED:
			case FILE_CHANGED:
			case FILE_REMOVED:
				IFile file = delta.getFile();
				// The match is on the project-relative path with a leading slash.
				// "icons/Images/16.png" matches, but "Images/16.png" at the project root does not,
				// because that relative path has no slash before "Images".
				if (file != null
						&& file.getProjectRelativePath().toString()
								.endsWith("/Images/16.png")) {
					changedProjects.add(file.getProject());
				}
				break;
			}
		}
		if (!changedProjects.isEmpty()) {
			if (referencedProjects == null) {
				return true;
			} else {
				return !Collections.disjoint(changedProjects,
						referencedProjects);
			}
		} else {
			return false;
		}
	}
	
	private boolean affect(UnitModelChangedEvent event) {
		// A null referenced-project array makes every unit event relevant, even one with no
		// deltas. Otherwise the method returns true at the first delta whose element's project is
		// in the array, and false if none is.
		IMFRootElement rootElem = MFPlugin.getDefault().getModel(editorFile);
		IProject[] referencedProjects = MFUIPlugin.getDefault()
				.getReferencedProjects(rootElem);
		if (referencedProjects == null) {
			return true;
		} else if (referencedProjects.length == 0) {
			return false;
		} else {
			for (Iterator<?> iterator = event.getDeltas().iterator(); iterator
					.hasNext();) {
				UnitModelElementDelta delta = (UnitModelElementDelta) iterator
						.next();
				IUnitModelElement elem = delta.getElement();
				IProject unitPrj = elem.getProject();
				if (ArrayUtils.contains(referencedProjects, unitPrj)) {
					return true;
				}
			}
			return false;
		}
	}
	
	@Override
	public void opening(final IProject project) {
		// The cache reload and the team label notification run on a separate thread after a 1200
		// ms pause, while super.opening runs at once on the calling thread. Each step has its own
		// catch, so a failure in the reload is logged and the label notification still runs.
		new Thread(new Runnable() {
			
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (Throwable e) {
					// ignore
				}
				try {
					LocalChangesCache.getDefault().reload(project);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e,
							"com.cyderex.ide.ui"); //$NON-NLS-1$
				}
				try {
					TeamLabelManager.getDefault().opening(project);
				} catch (Throwable e) {
					WRUIStartupPlugin.logException(e,
							"com.cyderex.ide.ui"); //$NON-NLS-1$
				}
			}

		}).start();
		super.opening(project);
	}
	
	@Override
	protected void handleAboutToSave(IProject project) {
		TeamLabelManager.getDefault().aboutToSave(project);
	}

	@Override
	protected void handleSaved(Set<IFile> changedResources, IProject project) {
		// The project's cache is reloaded before the changed files are refreshed and before team
		// labels are told about the save.
		LocalChangesCache.getDefault().reload(project);
		refreshChangedResources(changedResources, true);
		TeamLabelManager.getDefault().saved(changedResources, project);
	}

	@Override
	protected void handleRefreshProjects(Set<IProject> projectsToRefresh) {
		// Reloads the local changes cache for each requested project, with no refresh or label
		// update.
		for (IProject project : projectsToRefresh) {
			LocalChangesCache.getDefault().reload(project);
		}
	}

	private void handleCheckIds() {
		if (checkedIds){
			return;
		}
		try {
			// The flag is set before any work, so an exception, a null check result or a declined
			// prompt still prevents another check.
			checkedIds = true;
			final IMFRootElement rootElement = getMultiEditor().getInputModel();
			final MultiFileProjectChecker.CheckInfo checkInfo = MultiFileProjectChecker
					.checkSyntaxId(rootElement);
			if (checkInfo == null) {
				return;
			}
			if (checkInfo.getInvalidElements().isEmpty()) {
				return;
			}
			final IFile file = MFPlugin.getDefault().getFile(rootElement);
			final IProject project = file.getProject();
			// Offers to reopen the editor. The task passed in rewrites the misaligned identifiers
			// and saves the editor. The check details and the pending new editor file path are
			// passed along too, and any failure inside the task is logged rather than thrown.
			MFEditorHelper.reopenEditor(
					editor,
					"Internal Identifiers Warning",
					"One or more internal identifiers are not aligned with the current project structure.\n" +
					"Would you like to automatically fix, save and reopen the current project now?",
					new Runnable() {
						public void run() {
							try {
								MultiFileProjectConverterHelper.fixSyntaxId(
										rootElement, project, true, false,
										"Identifiers Alignment");
								editor.doSave(new NullProgressMonitor());
							} catch (Throwable e) { 
								WRUIStartupPlugin.logException(e,
										"com.cyderex.ide.ui"); //$NON-NLS-1$
							}
						} 
					},
					IDialogConstants.YES_TO_ALL_ID,
					checkInfo.getDetails(), getNewEditorFilePath());
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.ide.ui"); //$NON-NLS-1$
		}
	}

	private boolean handleComponentsModelChanged() {
		// Clearing the flag first means that declining the prompt does not bring it back on every
		// later activation; partActivated ignores the returned value.
		componentsModelChanged = false;
		return MFEditorHelper.reopenEditor(
				editor,
				"Components Changed",
				"One or more changes on the configured CydeRex components has " +
				"been detected.\nIt is recommended you reopen the current " +
				"project for the changes to take effect. " +
				"Would you like to reopen the current project now?",				
				editorFilePath);
	}

	private boolean handleDescriptionProjectFileChanged() {
		descriptionProjectFileChanged = false;
		return handleDescriptionProjectFileChanged(editor);
	}

	public static final boolean handleDescriptionProjectFileChanged(
			IMFEditorPart editor) {
		IPath newEditorFilePath = null;
		IEditorInput editorInput = editor.getEditorInput();
		if (editorInput instanceof IFileEditorInput) {
			IFile editorFile = ((IFileEditorInput) editorInput).getFile();
			newEditorFilePath = editorFile.getFullPath();
		}
		return MFEditorHelper.reopenEditor(
				editor,
				"Project Dependencies Changed",
				"One or more project dependencies has been changed.\n" +
				"It is recommended you reopen the current " +
				"project for the changes to take effect. " +
				"Would you like to reopen the current project now?",
				newEditorFilePath);
	}
	
	private void handleGridViewActivated(GridViewPage gridViewPage) {
		// Points the multi-editor's outline at the grid page's own outline page and shows it; the
		// cast requires the page to adapt to a GridContentOutlinePage.
		GridContentOutlinePage outlinePage = (GridContentOutlinePage) gridViewPage.getAdapter(IContentOutlinePage.class);
		getMultiEditor().updateContentOutline(outlinePage);
		getMultiEditor().showOutline();
	}

	private void handleGridViewDeactivated(GridViewPage gridViewPage) {
		// Clears grid highlight selections when the grid view loses focus.
		gridViewPage.hideAllHighlightSelections();
	}
	
	/**
	 * Resource delta visitor whose return value tells the platform whether to visit children.
	 * Marker-only changes stop the walk. The workspace root is always entered. Resources of other
	 * projects are skipped; this check compares against the inherited project field by identity.
	 * Files and unmatched folders always stop descent, while folders inside the model tree
	 * continue it.
	 */
	public boolean visit(IResourceDelta delta) throws CoreException {
		if (delta == null)
			return false;
		int kind = delta.getKind();
		int flags = delta.getFlags();
		if ((flags & IResourceDelta.MARKERS) != 0) {
			return false;
		}
		IResource resource = delta.getResource();
		if (resource == null) {
			return false;
		} else if (resource instanceof IWorkspaceRoot) {
			return true;
		} else {
			IProject prj = resource.getProject();
			if (prj != project) {
				return false;
			} else if (resource instanceof IProject) {
				// This local variable hides the project field for the rest of the branch.
				IProject project = (IProject) resource;
				if (WRExplorerHelper.isWebProject(project)) {
					IFile elementFile = project
							.getFile("Model.wr");
					addElementToRefresh(elementFile);
				}
				return true;
			} else if (resource instanceof IFile) {
				IFile file = (IFile) resource;
				if (file.equals(editorFile)) {
					// Only a content change of the editor's own file records a new editor path and
					// queues that file for refresh; other flag changes such as a move leave it
					// alone.
					if ((flags & IResourceDelta.CONTENT) != 0) {		
						setNewEditorFilePath(editorFilePath, delta);
						addElementToRefresh(file);
					}
				}
				// The flag is set once and then left unchanged by later visits until
				// handleDescriptionProjectFileChanged clears it.
				if (!descriptionProjectFileChanged && ".project".equals(file.getName())
						&& file.getProject().equals(editorFile.getProject())) {
					if ((flags & IResourceDelta.CONTENT) != 0) {
						descriptionProjectFileChanged = true;
					}
				}
				// Adding or removing an element file records a new editor path. A changed element
				// file records it and is queued for refresh only when its content changed.
				if (MultiFileProjectSaver.isElementFile(file)) {
					if ((kind & IResourceDelta.ADDED) != 0) {
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.REMOVED) != 0) {
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.CHANGED) != 0) {
						if ((flags & IResourceDelta.CONTENT) != 0) {
							setNewEditorFilePath(editorFilePath, delta);
							addElementToRefresh(file);
						}
					}
				}
				return false;
			} else if (resource instanceof IFolder) {
				IFolder folder = (IFolder) resource;
				if (WRExplorerHelper.isModelDescendant(folder)) {
					if ((kind & IResourceDelta.ADDED) != 0) {
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.REMOVED) != 0) {
						setNewEditorFilePath(editorFilePath, delta);
					}
					if ((kind & IResourceDelta.CHANGED) != 0) {
						// A changed folder inside the model tree queues all its element files for
						// refresh, except a folder named exactly "Model".
						if (!folder.getName().equals("Model")) {
							addElementToRefresh(MultiFileProjectSaver
									.findElementFiles(folder));
						}
					}
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
	}

	public static boolean saveDirtyEditors(IWebProject webProject,
			boolean escludeWebProject) {

		// Returns true without saving anything when the model has no file or the file has no
		// project. The set always holds the model's project. When the referenced projects are
		// null, it also holds every open workspace project that is a units or style project.
		// Otherwise it holds exactly the referenced projects. The parameter escludeWebProject is
		// passed through unchanged.
		IFile projectFile = MFPlugin.getDefault().getFile(webProject);
		if (projectFile == null) {
			return true;
		}
		IProject project = projectFile.getProject();
		if (project == null) {
			return true;
		}

		Set<IProject> projects = new HashSet<IProject>();
		projects.add(project);
		IProject[] referencedProjects = MFUIPlugin.getDefault()
				.getReferencedProjects(webProject);
		if (referencedProjects == null) {
			IProject[] wsProjects = ResourcesPlugin.getWorkspace().getRoot()
					.getProjects();
			for (int i = 0; i < wsProjects.length; i++) {
				final IProject wsProject = wsProjects[i];
				if (wsProject != null
						&& wsProjects[i].isOpen()
						&& (WRExplorerHelper.isUnitsProject(wsProject) || WRExplorerHelper
								.isStyleProject(wsProject))) {
					projects.add(wsProject);
				}
			}
		} else {
			projects.addAll(Arrays.asList(referencedProjects));
		}
		return MFEditorHelper.saveDirtyEditors(projects,
				escludeWebProject,
				DIRTY_EDITOR_EVALUATOR);
	}
	
	
}
