/*
 * Edits a business-object model loaded from a workspace file on a single form page and tracks
 * whether it differs from its last saved state. init loads the file into root and keeps a clone in
 * oldRoot as the saved baseline; refresh compares the two to set the page's dirty flag. Edits run
 * as undoable operations on the workbench history, and this editor listens to that history so that
 * a done, undone or redone operation carrying its undo context triggers refresh. The part and
 * history listeners added in init are removed in dispose.
 */
package com.cyderex.bpm.ui.editors.bo;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.bo.BOException;
import com.cyderex.bpm.core.bo.BOPersister;
import com.cyderex.bpm.core.bo.BORoot;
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
import java.util.List;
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
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.osgi.framework.Bundle;

public class BOEditor extends FormEditor implements IUpdatableTitleEditor, IOperationHistoryListener, IMFEditorPart {

	public static final String ROOT_LOCATION = BOEditor.class.getSimpleName() + "_ROOT_LOCATION";

	private BOGeneralPage generalPage;
	private IUndoContext undoContext;
	private IPartListener2 partListener;
	private BORoot root;
	private BORoot oldRoot;
	private IFile file;
	private ActionRegistry actionRegistry;
	private boolean readOnly;
	private IPartListener2 clientAreaPartListener;

	/**
	 * Shared by all editors; stays null until a template read succeeds, so a failed read is
	 * retried on the next call.
	 */
	private static String CURRENT_VERSION = null;

	public BOEditor() {
		super();
		getCurrentVersion();
		// Each editor gets its own context, labelled from the runtime class name (here
		// "BOEditorUndoContext"); undo, redo and historyNotification match operations by this
		// object.
		undoContext = new ObjectUndoContext(this, BOEditor.this.getClass().getSimpleName() + "UndoContext");
	}

	public BORoot getBORoot() {
		return root;
	}

	public IFile getFile() {
		return file;
	}

	public void selectBOProperty(String uuid) {
		generalPage.getPageTable().selectBOPRoperty(uuid);
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null)
			actionRegistry = new ActionRegistry();
		return actionRegistry;
	}

	/**
	 * BOEditorContributor fetches the action registry through this adapter to install global
	 * handlers.
	 */
	@Override
	public Object getAdapter(Class type) {
		if (type == IUndoContext.class)
			return undoContext;
		else if (type == ActionRegistry.class)
			return getActionRegistry();
		return super.getAdapter(type);
	}

	@Override
	public void dispose() {
		if (partListener != null)
			getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		if (clientAreaPartListener != null)
			getSite().getWorkbenchWindow().getPartService().removePartListener(clientAreaPartListener);
		getOperationHistory().removeOperationHistoryListener(this);
		root = null;
		oldRoot = null;
		getActionRegistry().dispose();
		super.dispose();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// super.init must run first so that getEditorInput and getSite return this input and site
		// inside the listeners below.
		super.init(site, input);
		InputStream inStream = null;
		IPartService partService = site.getWorkbenchWindow().getPartService();

		// When this editor is activated and the other listener supports multi-editor saving, it is
		// told which project is opening; errors are only logged so activation never throws out of
		// here.
		clientAreaPartListener = new IPartListener2() {
			public void partActivated(IWorkbenchPartReference partRef) {
				try {
					IWorkbenchPart editorPart = partRef.getPart(false);
					if ((editorPart == BOEditor.this) && ((partListener instanceof IMFMultiEditorSaveListener))
							&& ((getEditorInput() instanceof IFileEditorInput))) {
						IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
						IFile file = editorInput.getFile();
						IProject project = file.getProject();
						((IMFMultiEditorSaveListener) partListener).opening(project);
					}
				} catch (Throwable e) {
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

		partListener = new BOEditorPartListener(this);
		if (partListener != null)
			partService.addPartListener(partListener);
		try {
			file = input.getAdapter(IFile.class);
			// Read once at open and passed to the page in addPages; doSave does nothing for a
			// read-only file.
			readOnly = file.isReadOnly();
			// The last extension is dropped, e.g. "Order.bo" becomes the title "Order".
			setPartName(StringUtils.substringBeforeLast(file.getName(), "."));
			// A parse error is logged and shown but does not stop opening: root stays null and an
			// empty model replaces it below.
			try {
				UnmodifiablePair<BORoot, Boolean> pair = BOPersister.loadBO(file);
				root = pair != null ? pair.first : null;
			} catch (BOException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				ExceptionDialog.openException(site.getShell(), "Error", "Unable to parse " + file, e);
			}
			if (root == null)
				root = new BORoot(getCurrentVersion(), file, BPMHelper.computeUUID(), "");
			// refresh compares root against this copy, so it must be a clone; root itself is
			// changed by edits.
			oldRoot = root.getClone();

			ActionRegistry registry = getActionRegistry();
			// Registered under the workbench UNDO and REDO ids, the ids BOEditorContributor looks
			// up in this registry when the editor becomes active.
			UndoActionHandler undoAction = new UndoActionHandler(site, undoContext);
			undoAction.setId(ActionFactory.UNDO.getId());
			registry.registerAction(undoAction);
			RedoActionHandler redoAction = new RedoActionHandler(site, undoContext);
			redoAction.setId(ActionFactory.REDO.getId());
			registry.registerAction(redoAction);
			BOPrintAction printAction = new BOPrintAction(this);
			registry.registerAction(printAction);

			// Added after root and oldRoot exist, because notifications call refresh, which reads
			// both.
			getOperationHistory().addOperationHistoryListener(this);
		} catch (Throwable e) {
			throw new PartInitException(new Status(IStatus.ERROR, "com.cyderex.bpm.ui", IStatus.ERROR,
					"Unable to parse " + file, e));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	public void updatedTitleImage(Image image) {
		setTitleImage(image);
	}

	protected void addPages() {
		try {
			generalPage = new BOGeneralPage(this, readOnly);
			addPage(generalPage);
		} catch (PartInitException e) {
			WRUIStartupPlugin.logException(e, "Unable to create business object editor", "com.cyderex.bpm.ui");
		}
	}

	public final BOGeneralPage getGeneralPage() {
		return generalPage;
	}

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
			// aboutToSave goes out before the write, and saved is sent from finally, so it follows
			// each attempt, including one that fails and returns early.
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener).aboutToSave(project);
			}
			BOPersister.saveBO(root, file, monitor);
			// New baseline after a successful write; a failed save leaves the dirty flag as it
			// was.
			oldRoot = root.getClone();
		} catch (BOException e) {
			ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the business object", e);
			return;
		} finally {
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener).saved(changedResources, project);
			}
		}
		generalPage.setDirty(false);
	}

 	public void doSaveAs() {}

	public boolean isSaveAsAllowed() {
		return false;
	}

 	public boolean isReadOnly() {
		return readOnly;
	}

	public final void refresh() {
		try {
			// Relies on BORoot.equals comparing content: undoing every edit since the last save
			// gives a model equal to oldRoot, and the page turns clean again.
			if (!oldRoot.equals(root))
				generalPage.setDirty(true);
			else
				generalPage.setDirty(false);
			generalPage.refresh();
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * Runs op on the shared workbench history with no monitor or info adapter; an editor refreshes
	 * afterwards only if op carries its undo context. Returns false after an error dialog when
	 * execution throws.
	 */
	public static final boolean executeOperation(IUndoableOperation op) {
		try {
			getOperationHistory().execute(op, null, null);
			return true;
		}
		catch (ExecutionException e) {
			ExceptionDialog.openException(MFUIPlugin.getActiveWorkbenchShell(), "Error", "Unable to execute operation", e);
			return false;
		}
	}

	public void historyNotification(OperationHistoryEvent event) {
		try {
			// getCurrent is non-null only on a UI thread, so notifications from other threads are
			// ignored.
			Display display = Display.getCurrent();
			if (display == null)
				return;
			if (!event.getOperation().hasContext(undoContext))
				return;
			// Only completed executions, undos and redos refresh; other event types reach the
			// default branch and do nothing.
			switch (event.getEventType()) {
			case OperationHistoryEvent.DONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.UNDONE:
				display.syncExec(new Runnable() {
					public void run() {
						refresh();
					}
				});
			default:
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
	 * Takes the version from the first <?bpm ... ?> line in the template with a version="..."
	 * token. Example: for <?bpm version="2.1" ?>, cutting the prefix and the ?> ending leaves
	 * version="2.1"; splitting on whitespace gives that token, and the text between its first and
	 * last quote is 2.1.
	 */
	private static final String getCurrentVersion() {
		if (CURRENT_VERSION != null) {
			return CURRENT_VERSION;
		}
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
			URL url = bundle.getEntry("Projects/StandardBusinessObject.template");
			InputStream inStream = null;
			String startingTxt = "<?bpm ";
			String endingTxt = "?>";
			try {
				inStream = url.openStream();
				@SuppressWarnings("unchecked")
				List<String> lines = IOUtils.readLines(inStream);
				for (String line : lines) {
					line = line.trim();
					if (line.startsWith(startingTxt) && line.endsWith(endingTxt)) {
						line = line.substring(startingTxt.length());
						line = line.substring(0, line.indexOf(endingTxt));
						String[] strs = StringUtils.split(line);
						for (String str : strs) {
							str = str.trim();
							if (str.startsWith("version=\"")) {
								str = StringUtils.substringAfter(str, "\"");
								str = StringUtils.substringBeforeLast(str, "\"");
								// A blank value makes Assert throw, which, like a missing template
								// or no matching line, ends in the catch below.
								Assert.isTrue(StringUtils.isNotBlank(str), "Invalid blank version");
								CURRENT_VERSION = str;
								return CURRENT_VERSION;
							}
						}
					}
				}
				throw new Exception("Current version not found in Projects/StandardBusinessObject.template");
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		} catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.core");
			// This fallback is not cached, so the next call reads the template again.
			return "UNKNOWN_VERSION";
		}
	}

	public void checkMemoryLeak() {}

	/**
	 * getEditor(false) does not restore editors not yet instantiated, so those are left out; keys
	 * use BORoot equals and hashCode, so editors whose roots compare equal share one set.
	 */
	public static final Map<BORoot, Set<BOEditor>> getBOEditorsMap() {
		Map<BORoot, Set<BOEditor>> map = new HashMap<BORoot, Set<BOEditor>>();
		for (IEditorReference editorRef : MFUIPlugin.getEditors()) {
			IEditorPart part = editorRef.getEditor(false);
			if (part instanceof BOEditor) {
				BOEditor editor = (BOEditor) part;
				BORoot root = editor.getBORoot();
				Set<BOEditor> set = map.get(root);
				if (set == null) {
					set = new HashSet<BOEditor>();
					map.put(root, set);
				}
				set.add(editor);
			}
		}
		return map;
	}

	public void gotoMarker(IMarker marker) {
		MFDebugHelper.printOutTraceLine();
	}
}
