/*
 * Edits a global task file in a form editor with one general page, and wires it into the
 * workbench's shared undo history. init loads the root from the file, or creates a fresh root if
 * loading fails. It keeps a clone of that root as the saved state and registers Undo/Redo handlers
 * bound to this editor's undo context. Operations run through executeOperation on that context
 * trigger historyNotification, which calls refresh. refresh compares the live root to the saved
 * clone to set the page's dirty flag. doSave persists the root, takes a new clone and brackets the
 * write with the part listener's save callbacks.
 */
package com.cyderex.bpm.ui.editors.gt;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.gt.GTException;
import com.cyderex.bpm.core.gt.GTPersister;
import com.cyderex.bpm.core.gt.GTRoot;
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
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.osgi.framework.Bundle;

public class GTEditor extends FormEditor implements IUpdatableTitleEditor,
		IOperationHistoryListener, IMFEditorPart {

	/**
	 * Key built from the class name, for example "GTEditor_ROOT_LOCATION".
	 */
	public static final String ROOT_LOCATION = GTEditor.class.getSimpleName()
			+ "_" + "ROOT_LOCATION";

	private boolean readOnly;

	private IFile file;
	private GTRoot root;
	/**
	 * Clone of the root as last loaded or saved; refresh compares it with the live root to decide
	 * dirtiness, so undoing back to the saved state clears the dirty mark.
	 */
	private GTRoot oldRoot;

	private GTGeneralPage generalPage;

	/**
	 * Every operation for this editor must carry this context, or historyNotification ignores it
	 * and the page is not refreshed.
	 */
	private IUndoContext undoContext;
	private ActionRegistry actionRegistry;

	private IPartListener2 partListener;
	private IPartListener2 clientAreaPartListener;

	/**
	 * Cached by getCurrentVersion after the first successful read of the template; it stays null
	 * after a failed read, so the next call tries again.
	 */
	private static String CURRENT_VERSION;

	public GTEditor() {
		// Reads and caches the template version up front, so creating new roots later does not
		// have to read the template.
		getCurrentVersion();
		this.undoContext = new ObjectUndoContext(this,
				getClass().getSimpleName() + "UndoContext");
	}

	public GTRoot getGTRoot() {
		return root;
	}

	public IFile getFile() {
		return file;
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}

	/**
	 * Exposes the undo context and action registry so the action bar contributor can find this
	 * editor's Undo/Redo handlers through getAdapter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class type) {
		if (type == IUndoContext.class) {
			return undoContext;
		} else if (type == ActionRegistry.class) {
			return getActionRegistry();
		}
		return super.getAdapter(type);
	}

	@Override
	public void dispose() {
		// Unhooks everything init registered, so the part service and the global operation history
		// no longer call back into a closed editor.
		if (partListener != null)
			getSite().getWorkbenchWindow().getPartService()
					.removePartListener(partListener);
		if (clientAreaPartListener != null)
			getSite().getWorkbenchWindow().getPartService()
					.removePartListener(clientAreaPartListener);
		getOperationHistory().removeOperationHistoryListener(this);
		root = null;
		oldRoot = null;
		getActionRegistry().dispose();
		super.dispose();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);

		InputStream inStream = null;
		final IPartService partService = site.getWorkbenchWindow()
				.getPartService();
		// When this editor becomes active, the listener tells the part listener, if it handles
		// multi-editor saves, which project is being opened; any failure is logged rather than
		// thrown into the part service.
		clientAreaPartListener = new IPartListener2() {
			public void partActivated(IWorkbenchPartReference partRef) {
				try {
					IWorkbenchPart editorPart = partRef.getPart(false);
					if (editorPart == GTEditor.this) {
						IEditorInput o = getEditorInput();
						if (partListener instanceof IMFMultiEditorSaveListener
								&& o instanceof IFileEditorInput) {
							IFileEditorInput fileEditorInput = (IFileEditorInput) o;
							IFile file = fileEditorInput.getFile();
							IProject openingProject = file.getProject();
							((IMFMultiEditorSaveListener) partListener)
									.opening(openingProject);
						}
					}
				} catch (Throwable t) {
					WRUIStartupPlugin.logException(t, "com.cyderex.commons.mf.ui");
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
		this.partListener = new GTEditorPartListener(this);
		if (this.partListener != null)
			partService.addPartListener(partListener);

		try {
			// If the input has no file, the next line throws and the outer catch turns it into a
			// PartInitException.
			file = input.getAdapter(IFile.class);
			readOnly = file.isReadOnly();
			// Drops only the last extension, so a name such as "order.task.xml" shows as
			// "order.task".
			setPartName(StringUtils.substringBeforeLast(file.getName(), "."));
			try {
				UnmodifiablePair<GTRoot, Boolean> gtRoot = GTPersister
						.loadGT(file);
				root = gtRoot != null ? gtRoot.first : null;
			} catch (GTException gtE) {
				WRUIStartupPlugin.logException(gtE, "com.cyderex.bpm.ui");
				ExceptionDialog.openException(site.getShell(), "Error",
						"Unable to parse " + file, gtE);
			}
			// The fresh root gets the template version and a newly computed UUID, so it is what a
			// new global task from the template would hold.
			if (root == null)
				root = new GTRoot(getCurrentVersion(), file,
						BPMHelper.computeUUID());

			// The baseline is taken after any fallback, so an empty root made here starts out
			// clean.
			oldRoot = root.getClone();

			// The handlers are registered under the standard UNDO and REDO ids, which is how
			// GTEditorContributor finds them in this registry.
			ActionRegistry registry = getActionRegistry();
			UndoActionHandler undoAction = new UndoActionHandler(site, undoContext);
			undoAction.setId(ActionFactory.UNDO.getId());
			registry.registerAction(undoAction);
			RedoActionHandler redoAction = new RedoActionHandler(site, undoContext);
			redoAction.setId(ActionFactory.REDO.getId());
			registry.registerAction(redoAction);
			getOperationHistory().addOperationHistoryListener(this);
		} catch (Throwable t) {
			throw new PartInitException(new Status(Status.ERROR,
					"com.cyderex.bpm.ui", Status.ERROR,
					"Unable to parse " + file, t));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	public void updatedTitleImage(Image image) {
		setTitleImage(image);
	}

	protected void addPages() {
		try {
			generalPage = new GTGeneralPage(GTEditor.this, readOnly);
			addPage(generalPage);
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e,
					"Unable to create global task editor", "com.cyderex.bpm.ui");
		}
	}

	public final GTGeneralPage getGeneralPage() {
		return this.generalPage;
	}

	/**
	 * A read-only editor returns before writing and leaves the dirty flag unchanged.
	 */
	public void doSave(IProgressMonitor monitor) {
		if (this.readOnly)
			return;
		Set<IFile> changedResources = null;
		IProject savingProject = null;
		try {
			IFileEditorInput o = (IFileEditorInput) getEditorInput();
			IFile file = o.getFile();
			savingProject = file.getProject();
			// aboutToSave and saved bracket the write; saved runs from the finally block even when
			// saving fails.
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener)
						.aboutToSave(savingProject);
			}

			GTPersister.saveGT(root, file, monitor);
			// The new baseline is taken only after a successful write, so a failed save keeps the
			// editor dirty.
			oldRoot = root.getClone();
		} catch (GTException e) {
			ExceptionDialog.openException(getSite().getShell(), "Error",
					"Unable to save the global task", e);
			// Returning here skips clearing the dirty flag, but the finally block still runs
			// first.
			return;
		} finally {
			if (this.partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) this.partListener).saved(
						changedResources, savingProject);
			}
		}
		generalPage.setDirty(false);
	}

	public void doSaveAs() {
		// Do nothing
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Sets the dirty flag from the comparison of the live root with the saved baseline, then
	 * redraws the page; errors are logged so a bad refresh cannot break the history notification
	 * that called it.
	 */
	public final void refresh() {
		try {
			if (oldRoot.equals(root))
				generalPage.setDirty(false);
			else
				generalPage.setDirty(true);
			generalPage.refresh();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * Runs the operation on the workbench's shared history with no monitor or info; failures show
	 * a dialog and return false, and the refresh comes later from historyNotification.
	 */
	public static final boolean executeOperation(IUndoableOperation op) {
		try {
			getOperationHistory().execute(op, null, null);
			return true;
		} catch (ExecutionException t) {
			ExceptionDialog.openException(MFUIPlugin
					.getActiveWorkbenchShell(), "Error",
					"Unable to execute operation", t);
			return false;
		}
	}

	public void historyNotification(OperationHistoryEvent event) {
		try {
			// Display.getCurrent is null off the UI thread, so events from other threads are
			// dropped rather than touching widgets.
			Display display = Display.getCurrent();
			if (display == null) {
				return;
			}

			// The history is shared by the whole workbench, so operations from other editors are
			// filtered out here.
			if (!event.getOperation().hasContext(undoContext)) {
				return;
			}

			switch (event.getEventType()) {
			case OperationHistoryEvent.DONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.UNDONE: {
				// syncExec on the current display runs the refresh right away on this thread.
				display.syncExec(new Runnable() {
					public void run() {
						refresh();
					}
				});
				break;
			}
			default:
				break;
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	public static final IOperationHistory getOperationHistory() {
		return PlatformUI.getWorkbench().getOperationSupport()
				.getOperationHistory();
	}

	/**
	 * Finds the first line of the bundled template of the form <?bpm ... ?> that has a version
	 * token and returns that value. For example, for the line <?bpm version="1.2" ?> the prefix
	 * and suffix are cut off, the rest is split on whitespace into version="1.2", and the text
	 * between the first and last quote gives 1.2. Any failure is logged and "UNKNOWN_VERSION" is
	 * returned without caching.
	 */
	private static final String getCurrentVersion() {
		if (CURRENT_VERSION != null)
			return CURRENT_VERSION;
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
			URL projectTemplateURL = bundle
					.getEntry("Projects/StandardGlobalTask.template");
			InputStream projectTemplate = null;
			String startingTxt = "<?bpm ";
			String endingTxt = "?>";
			try {
				projectTemplate = projectTemplateURL.openStream();
				for (Object rawLine : IOUtils.readLines(projectTemplate)) {
					String line = (String) rawLine;
					line = line.trim();
					if (line.startsWith(startingTxt) && line.endsWith(endingTxt)) {
						line = line.substring(startingTxt.length());
						line = line.substring(0, line.indexOf(endingTxt));
						// A processing-instruction line without a version token does not end the
						// search; later lines are still scanned.
						for (String token : StringUtils.split(line)) {
							token = token.trim();
							if (token.startsWith("version=\"")) {
								token = StringUtils.substringAfter(token, "\"");
								token = StringUtils.substringBeforeLast(token,
										"\"");
								Assert.isTrue(StringUtils.isNotBlank(token),
										"Invalid blank version");
								CURRENT_VERSION = token;
								return CURRENT_VERSION;
							}
						}
					}
				}
				throw new Exception(
						"Current version not found in Projects/StandardGlobalTask.template");
			} finally {
				IOUtils.closeQuietly(projectTemplate);
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.core");
		}
		return "UNKNOWN_VERSION";
	}

	@Override
	public void checkMemoryLeak() {
	}

	/**
	 * Groups the open global task editors by their root, so several editors that show equal roots
	 * land in one set; getEditor(false) skips editors that have not been instantiated yet.
	 */
	public static final Map<GTRoot, Set<GTEditor>> getGTEditorsMap() {
		Map<GTRoot, Set<GTEditor>> map = new HashMap<GTRoot, Set<GTEditor>>();
		for (IEditorReference editorRef : MFUIPlugin.getEditors()) {
			IEditorPart part = editorRef.getEditor(false);
			if (part instanceof GTEditor) {
				GTEditor gtEditor = (GTEditor) part;
				GTRoot gtRoot = gtEditor.getGTRoot();
				Set<GTEditor> set = map.get(gtRoot);
				if (set == null) {
					set = new HashSet<GTEditor>();
					map.put(gtRoot, set);
				}
				set.add(gtEditor);
			}
		}
		return map;
	}

	public void gotoMarker(IMarker marker) {
		MFDebugHelper.printOutTraceLine();
	}

}
