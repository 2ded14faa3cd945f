/*
 * Implements the form editor for a signal file: init loads the Signal from the editor input via
 * SignalPersister, or creates a fresh one when loading yields nothing, and keeps a clone as the
 * last-saved snapshot. Edits run as undoable operations on the workbench operation history under
 * this editor's undo context; historyNotification reacts to them by calling refresh, which
 * compares the signal with the snapshot to set the general page's dirty flag and redraw it. doSave
 * writes the signal, retakes the snapshot and brackets the write with notifications to the part
 * listener. The template version is read once and cached statically.
 */
package com.cyderex.bpm.ui.editors.signal;

import com.cyderex.bpm.core.BPMHelper;
import com.cyderex.bpm.core.signal.Signal;
import com.cyderex.bpm.core.signal.SignalException;
import com.cyderex.bpm.core.signal.SignalPersister;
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

public class SignalEditor extends FormEditor implements IUpdatableTitleEditor, IOperationHistoryListener, IMFEditorPart {

	public static final String ROOT_LOCATION = SignalEditor.class.getSimpleName()+"_ROOT_LOCATION";
	
	private boolean readOnly;
	private IFile file;
	private Signal signal;
	/**
	 * Clone of the signal as last loaded or saved; refresh compares against it to decide
	 * dirtiness.
	 */
	private Signal oldSignal;
	private SignalGeneralPage generalPage;
	private IUndoContext undoContext;
	private ActionRegistry actionRegistry;
	private IPartListener2 partListener;
	private IPartListener2 clientAreaPartListener;
	/**
	 * Cache for getCurrentVersion; stays null until the template has been read successfully.
	 */
	private static String CURRENT_VERSION = null;	

	public SignalEditor() {
		super();
		// Warms the static version cache on first construction; the returned value is not needed
		// here.
		getCurrentVersion();
		// The undo context tags this editor's operations so undo, redo and history notifications
		// stay separate from those of other editors.
		undoContext = new ObjectUndoContext(this, getClass().getSimpleName()+"UndoContext");
	}

	public Signal getSignal() {
		return signal;
	}
	
	public IFile getFile() {
		return file;
	}

	public void selectSignalParameter(String uuid) {
		// generalPage is set only in addPages, so this works only once the pages exist.
		this.generalPage.getPageTable().selectSignalParameter(uuid);
	}	
	
	protected ActionRegistry getActionRegistry() {
		// Created lazily so getAdapter, init and dispose all share one registry.
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}	
	
	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class type) {
		// Exposes the undo context and the action registry to adapter lookups; every other type
		// goes to the superclass.
		if (type == IUndoContext.class) {
			return undoContext; 
		}
		if (type == ActionRegistry.class) {
			return getActionRegistry();
		}
		
		return super.getAdapter(type);
	}
	
	@Override
	public void dispose() {
		// The part listeners added in init and the history listener are removed before references
		// are cleared and the registry is disposed, all ahead of super.dispose.
		if (partListener != null) {
			this.getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);	
		}
		if (clientAreaPartListener != null) {
			this.getSite().getWorkbenchWindow().getPartService().removePartListener(clientAreaPartListener);
		}
		
		getOperationHistory().removeOperationHistoryListener(this);
		signal = null;
		oldSignal = null;
		getActionRegistry().dispose();
		super.dispose();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		InputStream inStream = null;
		IPartService partService = site.getWorkbenchWindow().getPartService();

		// On activation of this editor, tells the save listener which project is being opened when
		// the input is a workspace file. Errors are logged so they never escape into the part
		// service.
		clientAreaPartListener = new IPartListener2() {
			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				try {
					IWorkbenchPart editorPart = partRef.getPart(false);
					if (editorPart == SignalEditor.this) {
						if(partListener instanceof IMFMultiEditorSaveListener) {
							if (getEditorInput() instanceof IFileEditorInput) {
								IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
								IFile file = editorInput.getFile();
								IProject project = file.getProject();
								((IMFMultiEditorSaveListener) partListener).opening(project);
							}
						}
					}
				} 
				catch (Throwable e) {
					WRUIStartupPlugin.logException(e, "com.cyderex.commons.mf.ui");
				}
				
			}
			public void partBroughtToTop(IWorkbenchPartReference partRef) {}
			public void partClosed(IWorkbenchPartReference partRef) {}
			public void partDeactivated(IWorkbenchPartReference partRef) {}
			public void partHidden(IWorkbenchPartReference partRef) {}
			public void partInputChanged(IWorkbenchPartReference partRef) {}
			public void partOpened(IWorkbenchPartReference partRef) {}
			public void partVisible(IWorkbenchPartReference partRef) {}
		};
		partService.addPartListener(clientAreaPartListener);
		
		partListener = new SignalEditorPartListener(this);
		if (partListener != null) {
			partService.addPartListener(partListener);	
		}

		
		try {
			// Any failure in this block, for instance a null file from the adapter call, is
			// wrapped in a PartInitException by the catch below.
			file = input.getAdapter(IFile.class);
			readOnly = file.isReadOnly();
			// The part name is the file name without its last extension, so a file named
			// a.b.signal shows as a.b.
			setPartName(StringUtils.substringBeforeLast(file.getName(), "."));
			try {
				// A parse error is logged and shown but does not abort opening; the editor then
				// falls back to a new signal below.
				UnmodifiablePair<Signal, Boolean> pair = SignalPersister.loadSignal(file);
				this.signal = pair!=null ? pair.first : null;
			} 
			catch (SignalException e) {
				WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
				ExceptionDialog.openException(site.getShell(), "Error", "Unable to parse "+file, e);
			}
			
			if (signal == null) {
				// A missing signal is replaced by a new one stamped with the template version,
				// this file and a freshly computed UUID.
				signal = new Signal(getCurrentVersion(), file, BPMHelper.computeUUID(), "");
			}
			
			// Snapshot taken after loading, so an unedited editor compares equal and starts clean.
			oldSignal = signal.getClone();
			
			ActionRegistry registry = getActionRegistry();
			// Undo action
			UndoActionHandler undoAction = new UndoActionHandler(site, undoContext);
			// The standard undo and redo ids let the workbench's global Undo and Redo commands
			// reach these handlers, which act on this editor's undo context.
			undoAction.setId(ActionFactory.UNDO.getId());
			registry.registerAction(undoAction);
			// Redo action
			RedoActionHandler redoAction = new RedoActionHandler(site, undoContext);
			redoAction.setId(ActionFactory.REDO.getId());
			registry.registerAction(redoAction);

			// Registered last, so history events are handled only once the signal and its snapshot
			// exist.
			getOperationHistory().addOperationHistoryListener(this);
		} 
		catch (Throwable e) {
			throw new PartInitException(new Status(Status.ERROR, "com.cyderex.bpm.ui", Status.ERROR, "Unable to parse " + file, e));
		} 
		finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	/**
	 * @see com.cyderex.commons.mf.ui.editors.IUpdatableTitleEditor#updatedTitleImage(org.eclipse.swt.graphics.Image)
	 */
	public void updatedTitleImage(Image image) {
		setTitleImage(image);
	}

	@Override
	protected void addPages() {
		try {
			// A PartInitException from adding the page is logged rather than rethrown.
			generalPage = new SignalGeneralPage(this, readOnly);
			addPage(generalPage);
		} 
		catch (PartInitException e) {
			WRUIStartupPlugin.logException(e, "Unable to signal editor", "com.cyderex.bpm.ui");
		}
	}

	public final SignalGeneralPage getGeneralPage() {
		return generalPage;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Read-only files are never written.
		if (readOnly) return;
		Set<IFile> changedResources = null;
		IProject project = null;
		try {
			IFileEditorInput editorInput = (IFileEditorInput) getEditorInput();
			IFile file = editorInput.getFile();
			project = file.getProject();
			// The save listener is told before writing, and its saved callback runs in the finally
			// block whether or not the write succeeded.
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener).aboutToSave(project);
			}
			SignalPersister.saveSignal(signal, file, monitor);
			// Retaking the snapshot after a successful write makes later refreshes compare against
			// the saved state.
			oldSignal = signal.getClone();
		} 
		catch (SignalException e) {
			ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the signal", e);
			// On failure the method returns before clearing the dirty flag, so the page stays
			// dirty.
			return;
		} 
		finally {
			if (partListener instanceof IMFMultiEditorSaveListener) {
				((IMFMultiEditorSaveListener) partListener).saved(changedResources, project);
			}
		}
		generalPage.setDirty(false);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public final void refresh() {
		try {
			// Dirty exactly when the current signal differs from the snapshot by Signal.equals, so
			// an undo that restores the saved state clears the flag. Errors are logged instead of
			// thrown.
			boolean b = oldSignal.equals(signal);
			if (b) {
				generalPage.setDirty(false);
			} 
			else {
				generalPage.setDirty(true);
			}
			generalPage.refresh();			
		} 
		catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}

	/**
	 * Runs an operation on the shared workbench history with no progress monitor or extra info;
	 * returns true on success, and false after showing an error dialog when execution fails.
	 */
	public final static boolean executeOperation(IUndoableOperation op) {
		try {
			getOperationHistory().execute(op, null, null);
			return true;
		} 
		catch (ExecutionException e) {
			ExceptionDialog.openException(MFUIPlugin.getActiveWorkbenchShell(), "Error", "Unable to execute operation", e);
		}
		return false;
	}

	@Override
	public void historyNotification(OperationHistoryEvent event) {
		try {
			// Display.getCurrent is null off the UI thread, so notifications arriving on other
			// threads are ignored.
			Display display = Display.getCurrent();
			if (display == null) return;
			// Only operations tagged with this editor's undo context trigger a refresh.
			if (!event.getOperation().hasContext(undoContext)) return;
			switch (event.getEventType()) {
			case OperationHistoryEvent.DONE:
			case OperationHistoryEvent.REDONE:
			case OperationHistoryEvent.UNDONE:
				// Done, undone and redone all change the signal, so each re-runs refresh
				// synchronously on the UI thread; other event types fall through.
				display.syncExec(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		} 
		catch (Throwable e) {
			WRUIStartupPlugin.logException(e, "com.cyderex.bpm.ui");
		}
	}	
	
	public final static IOperationHistory getOperationHistory() {
		return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
	}
	
	/**
	 * Reads the version from the processing instruction of the bundled signal template.
	 */
	private static final String getCurrentVersion() {
		// Returns the cached value when present; a failed read caches nothing, so later calls try
		// again.
		if(CURRENT_VERSION != null) return CURRENT_VERSION;
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.bpm.ui");
			URL url = bundle.getEntry("Projects/StandardSignal.template");
			InputStream inStream = null;
			String startingTxt = "<?bpm ";
			String endingTxt = "?>";
			try {
				inStream = url.openStream();
				for (String line : IOUtils.readLines(inStream)) {
					line = line.trim();
					// Looks for a processing instruction line, strips the prefix and the closing
					// marker, splits the rest on whitespace and takes the quoted value of the
					// version token. For example the line <?bpm version="2.1" ?> yields the token
					// version="2.1", and then 2.1.
					if (line.startsWith(startingTxt) && line.endsWith(endingTxt)) {
						line = line.substring(startingTxt.length());
						line = line.substring(0, line.indexOf(endingTxt));
						for (String token : StringUtils.split(line)) {
							token = token.trim();
							if (token.startsWith("version=\"")) {
								token = StringUtils.substringAfter(token, "\"");
								token = StringUtils.substringBeforeLast(token, "\"");
								// A blank version fails this assertion, which the outer catch
								// logs, so the method returns the fallback.
								Assert.isTrue(StringUtils.isNotBlank(token), "Invalid blank version");
								CURRENT_VERSION = token;
								return CURRENT_VERSION;
							}
						}
					}
				}
				// Reached when no line carries a version; the outer catch logs it and the fallback
				// value is returned.
				throw new Exception("Current version not found in Projects/StandardSignal.template");
			} 
			finally {
				IOUtils.closeQuietly(inStream);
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
	 * Groups every restored signal editor by its signal; getEditor(false) does not restore
	 * editors, so unrestored ones are skipped. Keys use Signal's equals and hashCode, so editors
	 * whose signals compare equal share one set.
	 */
	public final static Map<Signal, Set<SignalEditor>> getSignalEditorsMap() {
		final Map<Signal, Set<SignalEditor>> map = new HashMap<Signal, Set<SignalEditor>>();
		for (IEditorReference editorRef : MFUIPlugin.getEditors()) {
			IEditorPart part = editorRef.getEditor(false);
			if (part instanceof SignalEditor) {
				SignalEditor editor = (SignalEditor) part;
				Signal signal = editor.getSignal();
				Set<SignalEditor> set = map.get(signal);
				
				if (set == null) {
					set = new HashSet<SignalEditor>();
					map.put(signal, set);
				}
				
				set.add(editor);
			}
		}
		
		return map;
	}	
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.editors.IMFEditorPart#gotoMarker(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void gotoMarker(IMarker marker) {
		MFDebugHelper.printOutTraceLine();
	}
	
}
