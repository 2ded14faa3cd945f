/*
 * Implements a form editor for a project's roles file. init loads the file into a RolesRoot,
 * creating the file or an empty root when needed, and keeps a clone as the last-saved baseline;
 * addPages shows a single general page; doSave writes the root back and takes a new baseline.
 * Edits run as undoable operations on the workbench operation history, tagged with this editor's
 * undo context. historyNotification answers done, undone and redone events by calling refresh,
 * which compares the root with the baseline to set the dirty flag and then refreshes the page and
 * the BPM explorer. The two part listeners registered in init are removed again in dispose.
 */
package com.cyderex.bpm.ui.editors.roles;

import com.cyderex.bpm.core.roles.RolesException;
import com.cyderex.bpm.core.roles.RolesPersister;
import com.cyderex.bpm.core.roles.RolesRoot;
import com.cyderex.bpm.ui.explorer.views.BPMExplorerView;
import com.cyderex.bpm.ui.wizards.NewRolesWizard;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.IMFEditorPart;
import com.cyderex.commons.mf.ui.editors.IMFMultiEditorSaveListener;
import com.cyderex.commons.mf.ui.editors.IUpdatableTitleEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.UnmodifiablePair;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.osgi.framework.Bundle;

public class RolesEditor extends FormEditor implements IUpdatableTitleEditor, IOperationHistoryListener, IMFEditorPart {
	/**
	 * Evaluates to "RolesEditor_ROOT_LOCATION".
	 */
	public static final String ROOT_LOCATION = RolesEditor.class.getSimpleName() + "_ROOT_LOCATION";
	/**
	 * Taken from the file in init; when true, doSave returns at once, and the flag is passed to
	 * the general page.
	 */
	private boolean readOnly;
	private IFile file;
	private RolesRoot root;
	/**
	 * Baseline clone taken after loading and after each successful save; refresh compares it with
	 * root to decide whether the editor is dirty.
	 */
	private RolesRoot oldRoot;
	private RolesGeneralPage generalPage;
	/**
	 * One context per editor instance; only operations carrying it cause a refresh here, and the
	 * undo and redo handlers act only on operations in it.
	 */
	private IUndoContext undoContext;
	private ActionRegistry actionRegistry;
	private IPartListener2 partListener;
	private IPartListener2 clientAreaPartListener;

	public RolesEditor() {
		// The result is discarded; the call only fills the static version cache on its first
		// successful read.
		getCurrentVersion();
		undoContext = new ObjectUndoContext(this, getClass().getSimpleName() + "UndoContext");
	}

	public RolesRoot getRolesRoot() {
		return root;
	}

	public IFile getFile() {
		return file;
	}

	/**
	 * Created lazily, so init, getAdapter and dispose all share the same registry instance.
	 */
	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	/**
	 * RolesEditorContributor.setActiveEditor asks for the ActionRegistry through this method to
	 * find the undo and redo handlers.
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class type) {
		if (type == IUndoContext.class) {
			return undoContext;
		}
		if (type == ActionRegistry.class) {
			return getActionRegistry();
		}
		return super.getAdapter(type);
	}

	/**
	 * Undoes what init registered: both part listeners come off the window's part service, and
	 * this editor leaves the shared operation history before the registry and superclass are
	 * disposed.
	 */
	public void dispose() {
		if (partListener != null) {
			getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		}
		if (clientAreaPartListener != null) {
			getSite().getWorkbenchWindow().getPartService().removePartListener(clientAreaPartListener);
		}
		getOperationHistory().removeOperationHistoryListener(this);
		root = null;
		oldRoot = null;
		getActionRegistry().dispose();
		super.dispose();
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		InputStream inStream = null;
		IPartService partService = site.getWorkbenchWindow().getPartService();
		// Only partActivated does any work: when this editor becomes active, it tells the save
		// listener which project is being opened.
		clientAreaPartListener = new IPartListener2() {
				public void partActivated(IWorkbenchPartReference partRef) {
					try {
						IWorkbenchPart editorPart = partRef.getPart(false);
						if (editorPart == RolesEditor.this && partListener instanceof IMFMultiEditorSaveListener && getEditorInput() instanceof IFileEditorInput) {
							IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
							IFile file = editorInput.getFile();
							IProject project = file.getProject();
							((IMFMultiEditorSaveListener) partListener).opening(project);
						}
					} catch (Throwable e) {
						// Any Throwable is logged here so that a failure cannot break part
						// activation for the rest of the workbench.
						WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
					}
				}

				public void partBroughtToTop(IWorkbenchPartReference partRef) {
				}

				public void partClosed(IWorkbenchPartReference partRef) {
				}

				public void partDeactivated(IWorkbenchPartReference partRef) {
				}

				public void partHidden(IWorkbenchPartReference partRef) {
				}

				public void partInputChanged(IWorkbenchPartReference partRef) {
				}

				public void partOpened(IWorkbenchPartReference partRef) {
				}

				public void partVisible(IWorkbenchPartReference partRef) {
				}
			};
		partService.addPartListener(clientAreaPartListener);
		partListener = new RolesEditorPartListener(this);
		if (partListener != null) {
			partService.addPartListener(partListener);
		}
		try {
			file = input.getAdapter(IFile.class);
			// A missing file is created through the wizard before it is read, so opening an editor
			// on an absent roles file produces one.
			if (!file.exists()) {
				new NewRolesWizard().createNewFile(file);
			}
			readOnly = file.isReadOnly();
			// For example, project "Sales" gives the tab name "Sales Roles".
			setPartName(file.getProject().getName() + " Roles");
			try {
				// Only the first element of the pair is used. A parse error is logged and shown in
				// a dialog, and control then falls through to the empty-root case.
				UnmodifiablePair<RolesRoot, Boolean> pair = RolesPersister.loadRoles(file);
				root = pair != null ? pair.first : null;
			} catch (RolesException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				ExceptionDialog.openException(site.getShell(), "Error", "Unable to parse " + file, e);
			}
			// Reached when the pair is null, its first element is null, or parsing failed; the
			// editor then starts from an empty root carrying the current template version.
			if (root == null) {
				root = new RolesRoot(getCurrentVersion(), file, "");
			}
			// Taken after root is final, so a freshly opened editor compares equal and starts
			// clean.
			oldRoot = root.getClone();
			ActionRegistry registry = getActionRegistry();
			// The handlers are registered under the standard undo and redo ids, the ids the
			// contributor looks up when routing its toolbar actions.
			UndoActionHandler undoAction = new UndoActionHandler(site, undoContext);
			undoAction.setId(ActionFactory.UNDO.getId());
			registry.registerAction(undoAction);
			RedoActionHandler redoAction = new RedoActionHandler(site, undoContext);
			redoAction.setId(ActionFactory.REDO.getId());
			registry.registerAction(redoAction);
			// Registered last, so history events can only reach the editor once root and oldRoot
			// are set.
			getOperationHistory().addOperationHistoryListener(this);
		} catch (Throwable e) {
			// Any failure becomes a PartInitException, so the workbench reports an error instead
			// of opening a half-initialised editor.
			throw new PartInitException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui", IStatus.ERROR, "Unable to parse " + file, e));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	public void updatedTitleImage(Image image) {
		setTitleImage(image);
	}

	protected void addPages() {
		try {
			// A PartInitException here is only logged.
			generalPage = new RolesGeneralPage(this, readOnly);
			addPage(generalPage);
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e, "Unable to create roles editor", "com.cyderex.bpm.ui");
		}
	}

	public final RolesGeneralPage getGeneralPage() {
		return generalPage;
	}

	/**
	 * On success, the listener is warned, the root is written, the baseline is replaced and the
	 * dirty flag is cleared. A RolesException leaves the baseline and dirty flag unchanged and
	 * shows a dialog.
	 */
	public void doSave(IProgressMonitor monitor) {
		if (readOnly) {
			return;
		}
		Set<IFile> changedResources = null;
		IProject project = null;
		try {
			IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
			IFile file = editorInput.getFile();
			project = file.getProject();
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener).aboutToSave(project);
			}
			RolesPersister.saveRoles(root, file, monitor);
			oldRoot = root.getClone();
			generalPage.setDirty(false);
		} catch (RolesException e) {
			ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the roles", e);
		} finally {
			// Runs whether or not the save succeeded; changedResources is always null at this
			// point.
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener).saved(changedResources, project);
			}
		}
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Dirty follows equality with the baseline. Undoing every edit back to the saved state makes
	 * RolesRoot.equals true, which clears the flag again. Exceptions are logged rather than
	 * thrown.
	 */
	public final void refresh() {
		try {
			if (oldRoot.equals(root)) {
				generalPage.setDirty(false);
			} else {
				generalPage.setDirty(true);
			}
			generalPage.refresh();
			refreshBPMExplorer(getFile());
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * Runs with no progress monitor and no info adapter. It returns false after showing a dialog
	 * on ExecutionException. An operation triggers a refresh only if it carries the editor's undo
	 * context.
	 */
	public static final boolean executeOperation(IUndoableOperation op) {
		try {
			getOperationHistory().execute(op, null, null);
			return true;
		} catch (ExecutionException e) {
			ExceptionDialog.openException(MFUIPlugin.getActiveWorkbenchShell(), "Error", "Unable to execute operation", e);
			return false;
		}
	}

	/**
	 * All editors share the workbench history, so events are filtered by this editor's context.
	 * Events arriving off the UI thread are ignored, because Display.getCurrent is null there.
	 * Event types other than done, redone and undone are ignored.
	 */
	public void historyNotification(final OperationHistoryEvent event) {
		try {
			Display display = Display.getCurrent();
			if (display == null) {
				return;
			}
			if (!event.getOperation().hasContext(undoContext)) {
				return;
			}
			switch (event.getEventType()) {
			case OperationHistoryEvent.DONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.UNDONE:
				// Called on the UI thread, so syncExec runs refresh straight away.
				display.syncExec(new Runnable() {
					public void run() {
						refresh();
					}
				});
				break;
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	public static final IOperationHistory getOperationHistory() {
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
	}

	/**
	 * Stays null until a version is read successfully. The fallback value is not stored, so a
	 * failed read is retried on the next call.
	 */
	private static String CURRENT_VERSION;

	/**
	 * Scans the bundle's StandardRoles.template for a trimmed line that starts with "<?bpm " and
	 * ends with "?>". The text between the markers is split on whitespace, and the first token
	 * starting with version=" is used. For example, <?bpm version="2.1" ?> gives the token
	 * version="2.1", which becomes 2.1" after the first quote and 2.1 before the last quote.
	 */
	private static final String getCurrentVersion() {
		if (CURRENT_VERSION != null) {
			return CURRENT_VERSION;
		}
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
			URL url = bundle.getEntry("Projects/StandardRoles.template");
			InputStream inStream = null;
			String startingTxt = "<?bpm ";
			String endingTxt = "?>";
			try {
				inStream = url.openStream();
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = IOUtils.readLines(inStream).iterator();
				while (iterator.hasNext()) {
					String line = iterator.next().trim();
					if (line.startsWith(startingTxt) && line.endsWith(endingTxt)) {
						line = line.substring(startingTxt.length());
						line = line.substring(0, line.indexOf(endingTxt));
						for (String token : StringUtils.split(line)) {

							token = token.trim();
							if (token.startsWith("version=\"")) {
								token = StringUtils.substringAfter(token, "\"");
								token = StringUtils.substringBeforeLast(token, "\"");
								// A blank value fails the assertion, and that failure ends in the
								// fallback below.
								Assert.isTrue(StringUtils.isNotBlank(token), "Invalid blank version");
								CURRENT_VERSION = token;
								return CURRENT_VERSION;
							}
						}
					}
				}
				// Reached when no line or token matches; the exception is logged and
				// "UNKNOWN_VERSION" is returned.
				throw new Exception("Current version not found in Projects/StandardRoles.template");
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.core");
			return "UNKNOWN_VERSION";
		}
	}

	public void checkMemoryLeak() {

	}

	/**
	 * Groups open roles editors by their root. getEditor(false) skips editors that have not been
	 * restored yet. Keys follow RolesRoot equals and hashCode, so editors whose roots are equal
	 * share one set.
	 */
	public static final Map<RolesRoot, Set<RolesEditor>> getRolesEditorsMap() {
		Map<RolesRoot, Set<RolesEditor>> map = new HashMap<RolesRoot, Set<RolesEditor>>();
		for (IEditorReference editorRef : MFUIPlugin.getEditors()) {
			IEditorPart part = editorRef.getEditor(false);
			if (part instanceof RolesEditor) {
				RolesEditor editor = (RolesEditor) part;
				RolesRoot root = editor.getRolesRoot();
				Set<RolesEditor> set = map.get(root);
				if (set == null) {
					set = new HashSet<RolesEditor>();
					map.put(root, set);
				}
				set.add(editor);
			}
		}
		return map;
	}

	/**
	 * Does nothing for a null or missing file. Only the first BPMExplorerView found on the active
	 * page is refreshed, and only for this file.
	 */
	static final void refreshBPMExplorer(IFile rolesFile) {
		try {
			if (rolesFile == null || !rolesFile.exists()) {
				return;
			}
			IWorkbenchPage page = MFUIPlugin.getActiveWorkbenchPage();
			for (IViewReference viewRef : page.getViewReferences()) {
				IViewPart viewPart = viewRef.getView(false);
				if (viewPart instanceof BPMExplorerView) {
					BPMExplorerView view = (BPMExplorerView) viewPart;
					view.getViewer().refresh(rolesFile);
					return;
				}
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * Only prints a trace line through MFDebugHelper.
	 */
	public void gotoMarker(IMarker marker) {
		MFDebugHelper.printOutTraceLine();
	}
}
