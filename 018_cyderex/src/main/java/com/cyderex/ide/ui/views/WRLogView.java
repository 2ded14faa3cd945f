/*
 * Shows a web project's runtime log files in a workbench view through two viewers, a structured
 * table and plain text, stacked as cards so that only one shows at a time. A part listener tracks
 * the active project editor and passes its project to each viewer. Toolbar actions resolve log
 * paths from the project's WEB-INF folders and configuration, then load the file into both viewers
 * at once. When linking is on, a background thread polls the opened file and reloads it on the UI
 * thread when its length changes. Toggle states persist in one dialog-settings section shared by
 * every instance of the view.
 */
package com.cyderex.ide.ui.views;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.dialogs.StackLayoutHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.viewers.IWRLogViewer;
import com.cyderex.ide.ui.viewers.WRLogTableViewer;
import com.cyderex.ide.ui.viewers.WRLogTextViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * The workbench calls init before createPartControl, and that order matters here: setFocus,
 * reached from createPartControl, updates the find action that init creates.
 */
@SuppressWarnings({"rawtypes", "unused"})
public final class WRLogView extends ViewPart {
	
  /* ========================================
	 * BEGIN STATIC SECTION
	 * ======================================== */
	public static final String VIEW_ID = WRLogView.class.getName();
	// Supplies the find action's labels and tooltips, read under keys that start with
	// find_replace_action_.
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.cyderex.ide.ui.views.WRLogViewResourceBundleMessages");
	private static final boolean DEBUG = false;
	public static final String RTX_LOG_FILE_NAME = "RTX.log";
	public static final String RTX_ERROR_LOG_FILE_NAME = "RTXError.log";
	public static final String STRUTS_LOG_FILE_NAME = "WRStruts.log";
	public static final String STRUTS_ERROR_LOG_FILE_NAME = "WRStrutsError.log";
	
	private static final String PREFERENCES_SECTION_ID =  WRLogView.class.getName() + ".Settings";
	private static final String TOGGLE_SYNC_LOG_FILE = "TOGGLE_SYNC_LOG_FILE";
	private static final String TOGGLE_TABLE_VIEWER = "TOGGLE_TABLE_VIEWER";
	
	private static final String TABLE_VIEWER_ID = "TABLE_VIEWER_ID";
	private static final String TEXT_VIEWER_ID = "TEXT_VIEWER_ID";
	// This order fixes the card indices: the table viewer is card 0 and the text viewer card 1. It
	// matches the array built in createPartControl and the index looked up in updateViewerType.
	private static final String[] VIEWER_IDS = {TABLE_VIEWER_ID, TEXT_VIEWER_ID, };
	
	// Returns null when there is no project. A non-empty output path has its variables resolved
	// first, while an empty one is kept, which gives paths that start at the separator, such as
	// /WEB-INF on Unix.
	public static final WebInfoFolders getWebInfoFolders (IWebProject webProject) {
		if (webProject == null) return null;
		String outputPath = webProject.valueOf("@outputPath");
		if (!outputPath.equals("")) outputPath =WRVariablesUtils.resolveVariables(outputPath,webProject);
		return new WebInfoFolders(outputPath);		
	}
	
	// Derives the WEB-INF, conf and default log paths from the output path at construction. The
	// effective log directory is computed lazily, because it may depend on RTXConfig.properties.
	public static final class WebInfoFolders {
		public final String outputPath;
		public final String webInfoPath;
		private final String logDirTemp;
		private String logDir;
		public final String confDir;
		public final File fileRTXConfig;
		public final File fileRTXLogConfig;
		private WebInfoFolders(String outputPath) {
			super();
			this.outputPath = outputPath;
			this.webInfoPath = outputPath + SystemUtils.FILE_SEPARATOR + "WEB-INF";
			this.logDirTemp = webInfoPath + SystemUtils.FILE_SEPARATOR + "log";
			this.confDir = webInfoPath + SystemUtils.FILE_SEPARATOR + "conf";
			this.fileRTXConfig = new File(confDir + SystemUtils.FILE_SEPARATOR + "RTXConfig.properties");
			this.fileRTXLogConfig = new File(confDir + SystemUtils.FILE_SEPARATOR + "RTXLogConfig.properties");
		}
		/**
		 * Computes the log directory once and caches it, so this instance never sees later edits
		 * to RTXConfig.properties. Without a readable config file, the default WEB-INF/log under
		 * the output path stays in place.
		 */
		public String getLogDir() {
			if (this.logDir == null) {
				this.logDir = logDirTemp;
				Properties confProps = null;
				if (this.fileRTXConfig.isFile()) {
					InputStream inStream = null;
					try {
						confProps = new Properties();
						inStream = new FileInputStream(this.fileRTXConfig);
						confProps.load(inStream);
					} catch (Throwable exception) {
						confProps = null;
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				}
				if (confProps != null) {
					// An empty or whitespace-only workDirectory falls back to the output path.
					String workDir = ""; String confWorkDir = confProps.getProperty("workDirectory","").trim();
					if (!confWorkDir.equals("")) workDir = confWorkDir; else workDir = outputPath;
					logDir = ""; String confLogDir = confProps.getProperty("logDirectory");
					// Example with output /out: no logDirectory gives /out/WEB-INF/log, and
					// logDirectory logs gives /out/logs. With workDirectory /srv and
					// logDirectoryIsAbsolute true, logDirectory /var/log is used as it is. These
					// joins use a forward slash, not the platform separator.
					if (confLogDir == null || confLogDir.equals("")) logDir = workDir + "/WEB-INF/log"; else {
						boolean logDirIsAbsolute = "true".equals(confProps.getProperty("logDirectoryIsAbsolute"));
						if (logDirIsAbsolute) logDir = confLogDir;	else logDir = workDir + '/' + confLogDir;
					}
				}
				// Guards against a null result, so callers get at least an empty string;
				// ShowLogFileAction treats a blank value as having no log directory.
				this.logDir = StringUtils.defaultString(logDir);
			}
			return this.logDir;
		}
	}
	// Builds one viewer per entry of VIEWER_IDS and asserts that none is missing, since the rest
	// of the class indexes the map by those ids without null checks.
	private static final Map<String, IWRLogViewer> createLogViewer (WRLogView logView) {
		Map<String, IWRLogViewer> viewerMap = new HashMap<String, IWRLogViewer>();
		viewerMap.put(TABLE_VIEWER_ID,new WRLogTableViewer(TABLE_VIEWER_ID,logView));
		viewerMap.put(TEXT_VIEWER_ID,new WRLogTextViewer(TEXT_VIEWER_ID,logView));
		for (String viewerId : VIEWER_IDS)
			Assert.isTrue(viewerMap.containsKey(viewerId),"Missing viewer '"+viewerId+"'");
		return viewerMap;
	}

  /*
	 * ======================================== 
	 * END STATIC SECTION
   * ========================================
	 */
	
	private void setCurrentViewer (IWRLogViewer newCurrentViewer) {
		this.currentViewer = newCurrentViewer;
	}
	
	private IWRLogViewer currentViewer;
	public final IWRLogViewer getCurrentViewer () {
		return this.currentViewer;
	}
	
	// Clears the project first, so a closed editor, or one whose model is not a web project,
	// leaves no stale project. Each viewer is notified on its own, and a failure is logged without
	// skipping the other viewer.
	private void setWebProjectEditor( WebProjectEditor part ) {
		webProject = null;
		if ( part != null ) {
			IMFRootElement rootElem = part.getInputModel();
			if ( rootElem instanceof IWebProject ) {
				webProject = (IWebProject) rootElem;
			}
		}
		for (String viewerId : VIEWER_IDS) {
			IWRLogViewer viewer = this.viewers.get(viewerId);
			try {
			 // Skips disposed viewers, which matters when dispose calls this method after tearing
			 // them down.
			 if ( !viewer.isDisposed() )
				viewer.notifyWebProjectChanged();
			} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
		}
	}
	
	@Override
	public void init( IViewSite site ) throws PartInitException {
		super.init( site );
		// When a project editor is activated, the shown project switches to it. Activation,
		// deactivation and visibility of this view each re-evaluate the sync thread.
		partListener = new IPartListener2() {

			public void partActivated( IWorkbenchPartReference partRef ) {
				IWorkbenchPart part = partRef.getPart( false );
				if ( part instanceof WebProjectEditor ) {
					setWebProjectEditor( (WebProjectEditor) part );
				} else if ( part == WRLogView.this ) {
					updateSyncThread();
				}
			}

			public void partBroughtToTop( IWorkbenchPartReference partRef ) {
				;
			}

			// Closing any project editor clears the project, even while another editor stays open;
			// the next activation sets it again.
			public void partClosed( IWorkbenchPartReference partRef ) {
				IWorkbenchPart part = partRef.getPart( false );
				if ( part instanceof WebProjectEditor ) {
					setWebProjectEditor( null );
				}
			}

			public void partDeactivated( IWorkbenchPartReference partRef ) {
				IWorkbenchPart part = partRef.getPart( false );
				if ( part == WRLogView.this ) {
					updateSyncThread();
				}
			}

			public void partHidden( IWorkbenchPartReference partRef ) {
				;
			}

			public void partInputChanged( IWorkbenchPartReference partRef ) {
				;
			}

			// When this view opens, it adopts the editor that is already active, so a view opened
			// beside an active project editor starts with that editor's project.
			public void partOpened( IWorkbenchPartReference partRef ) {
				IWorkbenchPart part = partRef.getPart( false );
				if ( part == WRLogView.this ) {
					IEditorPart editorPart = partRef.getPage().getActiveEditor();
					if ( editorPart instanceof WebProjectEditor ) {
						setWebProjectEditor( (WebProjectEditor) editorPart );
					}
				}
			}

			public void partVisible( IWorkbenchPartReference partRef ) {
				IWorkbenchPart part = partRef.getPart( false );
				if ( part == WRLogView.this ) {
					updateSyncThread();
				}
			}
		};
		getSite().getWorkbenchWindow().getPartService()
				.addPartListener( partListener );

		// Restarts the poll thread whenever the workbench window regains focus, provided linking
		// is on.
		shellListener = new ShellAdapter() {
			public void shellActivated( ShellEvent e ) {
				updateSyncThread();
			}
		};
		Shell shell = getSite().getWorkbenchWindow().getShell();
		shell.addShellListener( shellListener );

		IActionBars bars = getViewSite().getActionBars();
		// Hands Find over when the current viewer supplies a CustomFindReplaceTarget, does nothing
		// when the viewer has no target, and otherwise runs the inherited action. Errors are
		// logged rather than thrown into the workbench.
		findReplaceAction = new FindReplaceAction(RESOURCE_BUNDLE,
				"find_replace_action_", this) {
			@Override
			public void run() {
				try {
					IFindReplaceTarget tgx = getCurrentFindReplaceTarget();
					if (tgx == null) return;
					if (tgx instanceof CustomFindReplaceTarget) {
						((CustomFindReplaceTarget) tgx).performRun(); return;
					}
					super.run();
				} catch(Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
			}
			@Override
			public void update() {
				try {
					IFindReplaceTarget tgx = getCurrentFindReplaceTarget();
					if (tgx == null) return;
					if (tgx instanceof CustomFindReplaceTarget) {
						((CustomFindReplaceTarget) tgx).performUpdate(this); return;
					}
					super.update();
				} catch(Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
			}
		};

		// Registers this action as the handler for the global Find command while the view is
		// active.
		bars.setGlobalActionHandler(ActionFactory.FIND.getId(), findReplaceAction);
    bars.updateActionBars();
	}	

	private FindReplaceAction findReplaceAction;
	public final FindReplaceAction getFindReplaceAction () {
		return this.findReplaceAction;
	}
	@Override
	public Object getAdapter (Class adapter) {
		// Exposes the current viewer's target, so switching between table and text changes what
		// Find searches.
		if (adapter == IFindReplaceTarget.class) {
			return getCurrentFindReplaceTarget();
		}
		return super.getAdapter(adapter);
	}
	// Returns null until createPartControl has chosen the first viewer.
	private IFindReplaceTarget getCurrentFindReplaceTarget () {
		if (getCurrentViewer()==null) return null;
		return getCurrentViewer().getFindReplaceTarget();
	}
	
	@Override
  public void setFocus() {
		// The finally block refreshes the find action even when no viewer is current or focusing
		// fails, which keeps the action's enabled state in step with the current viewer.
		try {
      if (this.getCurrentViewer() != null) {
        this.getCurrentViewer().checkNotDisposed();
        this.getCurrentViewer().setFocus();
      }
		} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui"); return;} 
	  finally {
			getFindReplaceAction().update();
		}
	}

	@Override
  public void dispose() {
		// Calling dispose on a viewer that is already disposed throws; the exception is logged and
		// the loop moves on to the next viewer.
		for (String viewerId : VIEWER_IDS) {
			IWRLogViewer viewer = this.viewers.get(viewerId);
			try {
				viewer.dispose();
			} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
		}

		Shell shell = getSite().getWorkbenchWindow().getShell();
		if ( shell != null && !shell.isDisposed() ) {
			shell.removeShellListener( shellListener );
		}
		getSite().getWorkbenchWindow().getPartService()
				.removePartListener( partListener );
		setWebProjectEditor( null );
		super.dispose();
		// Runs after super.dispose. Setting actions to null on the next line makes any running
		// SyncThread leave its loop at its next check.
		updateSyncThread();
		this.actions = null;
	}

	public void createPartControl (Composite parent) {
		// Each viewer creates its own composite in the same parent. StackLayoutHelper then shows
		// one card at a time, indexed in VIEWER_IDS order.
		Composite[] cards = new Composite[VIEWER_IDS.length];
		int i = 0;
		for (String viewerId : VIEWER_IDS) {
			IWRLogViewer viewer = this.viewers.get(viewerId);
			viewer.checkNotDisposed();
			Composite c= viewer.createPartControl(parent);
			cards[i++] = c;
		}
		this.stackLayoutHelper = new StackLayoutHelper(cards);

		// The actions must exist before updateViewerType runs, because the table-viewer choice is
		// read from the toggle action; without that action the text viewer would be chosen.
		createActions();
		updateViewerType();		
	}
	
	private void updateViewerType() {
		// Example: with the structured toggle checked, the id is TABLE_VIEWER_ID at index 0, so
		// the table card comes to the front and becomes current.
		String newViewerId = isTableViewerOn()?TABLE_VIEWER_ID:TEXT_VIEWER_ID;
		IWRLogViewer viewer = viewers.get(newViewerId); viewer.checkNotDisposed();
		int index = ArrayUtils.indexOf(VIEWER_IDS, newViewerId);
		this.stackLayoutHelper.turnCard(index);
		setCurrentViewer(viewer);
		setFocus();
	}
	
	// Re-reads the same file and tells the viewers that this is a reload and whether the poll
	// thread started it. Any exception that reaches this point is shown in an error dialog.
	private void reloadOpenedFile (boolean automatic) {
		Shell shell = getSite().getShell();
		try {
			readLogFile(this.openedFile,true,automatic);
		} catch (Throwable exception) {
			MessageDialog.openError(shell	,"Reload Problems","Unable to reload file.");
		}
	}
	public final File getOpenedFile () {
		return this.openedFile;
	}
	
	// With linking on, starts a fresh poll thread; replacing the field ends any earlier thread at
	// its next loop check. With linking off, clearing the field ends the running thread. Each
	// branch logs its own failure.
	private void updateSyncThread() {
		try {
			if ( isSyncOn() ) {
				startSyncThread();
				return;
			}
		} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}				
		try {
			stopSyncThread();
		} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
	}

	/**
	 * Runs off UI thread
	 */
	private boolean syncWithOpenedLogFile (final long id) {
		// Blocks the polling thread until the UI thread has finished the check. Returns false on
		// any exception, which ends the SyncThread loop.
		Display display = null;
		try {
			display = getSite().getWorkbenchWindow().getShell().getDisplay();
			display.syncExec( new Runnable() {
				public void run() {
					doSyncWithOpenedLogFile(id);
				}
			} );
			return true;
		} catch (Throwable exception) {return false;}
	}

	private void doSyncWithOpenedLogFile (long id) {
		try {
			// Reloads only while linking is on and the opened file exists with a length different
			// from the one recorded at its last read. Example: 1000 bytes recorded and 1200 now,
			// so it reloads and records 1200. A change that keeps the same length is not picked
			// up.
			boolean sync = isSyncOn()
					&& openedFile != null && this.openedFile.isFile()
					&& openedFile_length != this.openedFile.length();
			if ( sync ) {
				reloadOpenedFile(true);
				return;
			}
		} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
	}

	// Each call creates and starts a new thread. The old thread is not interrupted; it stops by
	// itself once it sees it is no longer current, which can take up to the 15-second delay.
	private void startSyncThread() {
		this.syncThread = new SyncThread();
		syncThread.start();
	}
	private void stopSyncThread() {
		this.syncThread = null;
	}

	private void createActions (){
		// Holds all nine toolbar actions so that updateActions can refresh the ones implementing
		// IUpdate; the separator is not stored. The toggle fields are set here, so isSyncOn and
		// isTableViewerOn report false until this method runs.
		actions = new IAction[9];
		IToolBarManager toolBarManager = getViewSite().getActionBars().getToolBarManager();
		toolBarManager.add(actions[0] = new ShowLogFileAction(RTX_LOG_FILE_NAME,"Open Runtime Log File", WebMLImages.Key.OPEN_LOG_RTX, WebMLImages.Key.OPEN_LOG_RTX_DIS) );
		toolBarManager.add(actions[1] = new ShowLogFileAction(RTX_ERROR_LOG_FILE_NAME, "Open Runtime Error Log File", WebMLImages.Key.OPEN_LOG_RTX_ERR, WebMLImages.Key.OPEN_LOG_RTX_ERR_DIS) );
		toolBarManager.add(actions[2] = new ShowLogFileAction(STRUTS_LOG_FILE_NAME, "Open CydeRex Struts Log File", WebMLImages.Key.OPEN_LOG_STRUTS, WebMLImages.Key.OPEN_LOG_STRUTS_DIS) );
		toolBarManager.add(actions[3] = new ShowLogFileAction(STRUTS_ERROR_LOG_FILE_NAME, "Open CydeRex Struts Error Log File", WebMLImages.Key.OPEN_LOG_STRUTS_ERR, WebMLImages.Key.OPEN_LOG_STRUTS_ERR_DIS) );
		toolBarManager.add(actions[4] = new ShowGenericLogFileAction() );
		toolBarManager.add(new Separator());
		toolBarManager.add(actions[5] = toggleLogTableViewerAction = new ToggleLogTableViewerAction());
		toolBarManager.add(actions[6] = toggleSyncLogFileAction = new ToggleSyncLogFileAction());
		toolBarManager.add(actions[7] = new ReloadLogFileAction());
		toolBarManager.add(actions[8] = new DeleteLogFileAction());
		updateActions();
	}

	// Null is accepted and passed on, which clears the viewers. A missing non-null file only shows
	// an information dialog and keeps the current file.
	public void loadLogFile (File logFile) {
		if ( logFile != null ) {			
			if ( !logFile.isFile() ) {
				String message = "Log file not found:" + logFile.getPath();
				MessageDialog.openInformation( Workbenches.getActiveShell(), "Information", message );
				return;
			}
		}
		readLogFile( logFile, false, false );
	}
	
	private void readLogFile (File file, boolean reloadingSameLogFile, boolean automatic) {
		List<Throwable> exceptions = new ArrayList<Throwable>();
		readLogFile( file, reloadingSameLogFile, automatic, exceptions );
		if (exceptions != null && !exceptions.isEmpty()) {
			for (Throwable exception : exceptions)
				WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
		}
	}
	private void readLogFile (
		  File file, 
			boolean reloadingSameLogFile, 
			boolean automatic, 
			List<Throwable> exceptions
	) {
		// Records the file and its length before the viewers read it, which gives the poll thread
		// its baseline; the length is 0 for a null or missing file.
		this.openedFile = file;
		this.openedFile_length = (this.openedFile == null || !this.openedFile.isFile()) ? 0 : this.openedFile.length();
		// A failure in one viewer is logged and the other viewer still reads the file, so both
		// stay on the same file.
		for (String viewerId : VIEWER_IDS)
			try {
				IWRLogViewer viewer = this.viewers.get(viewerId); viewer.checkNotDisposed();
				viewer.readLogFile(file,reloadingSameLogFile,automatic);
			} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
		// Refreshes which actions are enabled for the new file, which also saves the toggle
		// states, then returns focus to the current viewer.
		updateActions();
		setFocus();
	}

	private void updateActions (){
		for (IAction action : this.actions)
			if (action instanceof IUpdate)
				((IUpdate) action).update();
		// Saves the toggles on every refresh, so the stored state follows the buttons.
		saveDialogSettings();
	}
	
	private void saveDialogSettings () {
		// Writes to the static section, so the last view to save decides what any new instance
		// starts with.
		fDialogSettings.put( TOGGLE_SYNC_LOG_FILE, isSyncOn() );
		fDialogSettings.put(TOGGLE_TABLE_VIEWER,isTableViewerOn());
	}
	
	private boolean isTableViewerOn () {
		return (this.toggleLogTableViewerAction != null && this.toggleLogTableViewerAction.isChecked());
	}
	private boolean isSyncOn () {
		return (this.toggleSyncLogFileAction != null && this.toggleSyncLogFileAction.isChecked());
	}

	// Derived afresh on every call, so the log directory cached inside WebInfoFolders is not
	// reused between calls made here.
	public final WebInfoFolders getWebInfoFolders() {
		return WRLogView.getWebInfoFolders(this.webProject);
	}	

	public final IWebProject getWebProject() {
		return this.webProject;
	}	
	
	private static final IDialogSettings fDialogSettings;
	public static final IDialogSettings getDialogSettings () {
		return fDialogSettings;
	}

	static {
		// Runs once, when the class loads. Reuses the section named after this class, or adds it
		// if missing, and every instance of the view then shares it.
		IDialogSettings globalSettings = WRUIPlugin.getDefault().getDialogSettings();
		IDialogSettings settings = globalSettings.getSection( PREFERENCES_SECTION_ID );
		if ( settings == null ) {
			settings = globalSettings.addNewSection( PREFERENCES_SECTION_ID );
		}
		fDialogSettings = settings;
	}	
	
	private final class SyncThread extends Thread {
		/**
		 * Polls every 15 seconds; the first check runs as soon as the thread starts.
		 */
		private static final long DELAY = 15 * 1000l;
		private final long id = System.currentTimeMillis();
		public SyncThread () {
			super( WRLogView.class.getSimpleName() + "." + SyncThread.class.getSimpleName());
		}
		@Override
		public void run () {
			try {
				// Keeps looping only while this object is still the view's current thread and the
				// view is not disposed, since dispose sets actions to null.
				while (syncThread == this && actions!=null) {
					boolean ok = syncWithOpenedLogFile(id);
					if (!ok) break;
					sleep( DELAY );
				}
			} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");}
		}
	}

	private class ToggleSyncLogFileAction extends Action implements IUpdate {

		public ToggleSyncLogFileAction () {
			// Style 2 is IAction.AS_CHECK_BOX, so this is a toggle whose checked state drives
			// isSyncOn. The initial state comes from the settings and is false when nothing was
			// saved.
			super( "Link with Log File", 2 );
			setToolTipText( getText() );
			setImageDescriptor( WebMLImages
					.getDescriptor( WebMLImages.Key.SYNCED ) );
			setDisabledImageDescriptor( WebMLImages
					.getDescriptor( WebMLImages.Key.SYNCED_DIS ) );
			boolean b = fDialogSettings.getBoolean( TOGGLE_SYNC_LOG_FILE );
			setChecked( b );
		}

		/**
		 * For a check-box action, the framework flips the checked state before calling run, so
		 * updateSyncThread sees the new value.
		 */
		public void run () {
			updateSyncThread();
			saveDialogSettings();
		}
		public void update () {
			// Linking is offered only while an opened file exists.
			setEnabled( openedFile != null && openedFile.exists() );
		}
	}
	
	private class ToggleLogTableViewerAction extends Action implements IUpdate {

		public ToggleLogTableViewerAction () {
			super( "Structured Presentation", 2 );
			setToolTipText( getText() );
			setImageDescriptor( WebMLImages
					.getDescriptor( WebMLImages.Key.WRLOG_TABLE_VIEWER ) );
			setDisabledImageDescriptor( WebMLImages
					.getDescriptor( WebMLImages.Key.WRLOG_TEXT_VIEWER ) );
			// Defaults to the table viewer: only a stored value of exactly false turns it off, so
			// a missing value, where get returns null, leaves it checked.
			boolean b = ! "false".equals(fDialogSettings.get( TOGGLE_TABLE_VIEWER ));
			setChecked(b);
		}

		public void run () {
			updateViewerType();
			saveDialogSettings();
		}
		public void update () {
			setEnabled(true);
		}
	}

	// Needs createActions to have run. Unchecking in code does not run the action, so run is
	// called directly to stop the thread and save the state.
	public final void disableSyncLogFile() {
		if (!toggleSyncLogFileAction.isChecked()) return;
		toggleSyncLogFileAction.setChecked(false);
		toggleSyncLogFileAction.run();		
	}
	public final WRLogTableViewer activeLogTableViewer() {
		// Switches to the table viewer when needed. The cast relies on the table entry built in
		// createLogViewer being a WRLogTableViewer, which holds once updateViewerType has made it
		// current.
		if (!toggleLogTableViewerAction.isChecked()) {
			toggleLogTableViewerAction.setChecked(true);
			toggleLogTableViewerAction.run();			
		}
		IWRLogViewer v = getCurrentViewer();
		return (WRLogTableViewer) v;
	}
	private class ReloadLogFileAction extends Action implements IUpdate {

		public ReloadLogFileAction () {
			super( "Reload Log File" );
			setToolTipText( getText() );
			setImageDescriptor( MFUIPlugin
					.getEclipseIDEImageDescriptor( "elcl16/refresh_nav.gif" ) );
			setDisabledImageDescriptor( MFUIPlugin
					.getEclipseIDEImageDescriptor( "dlcl16/refresh_nav.gif" ) );
		}

		public void run () {
			// This is a manual reload, so automatic is false.
			reloadOpenedFile(false);
		}

		public void update () {
			setEnabled( openedFile != null && openedFile.exists() );
		}

	}

	private class DeleteLogFileAction extends Action implements IUpdate {

		public DeleteLogFileAction () {
			super( "Delete Log File" );
			setToolTipText( getText() );
			ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
			setImageDescriptor(
					sharedImages.getImageDescriptor( ISharedImages.IMG_TOOL_DELETE ) );
			setDisabledImageDescriptor(
					sharedImages.getImageDescriptor( ISharedImages.IMG_TOOL_DELETE_DISABLED ) );
		}

		public void run () {
			if (openedFile == null) return;
			Shell shell = getSite().getShell();
			if ( !MessageDialog.openQuestion(
					shell,
					"Confirm Delete",
					"Are you sure you want to delete the following file?\n"
							+ openedFile.getPath() + "'" ) )
				return;
			try {
				// The assertion throws if the file survives the delete, and that lands in the
				// error dialog below. After the delete, loadLogFile(null) clears both viewers and
				// disables the file actions.
				if (openedFile.exists()) {
					openedFile.delete();
					Assert.isTrue(!openedFile.exists());
				}
				loadLogFile(null);
      } catch (Throwable exception) {
				MessageDialog.openError(shell	,"Remove Problems","Unable to remove file.");
      }
		}

		public void update () {
			setEnabled( openedFile != null && openedFile.exists() );
		}

	}

	private class ShowLogFileAction extends Action {

		private final String fileName;
		public ShowLogFileAction (
				String fileName, 
        String label,
				WebMLImages.Key enabledImagekey,
				WebMLImages.Key disabledImagekey
		) {
			super( label );
			this.fileName = fileName; 
			setToolTipText( getText() );
			setImageDescriptor( WebMLImages.getDescriptor( enabledImagekey ) );
			setDisabledImageDescriptor( WebMLImages.getDescriptor( disabledImagekey ) );
		}

		/**
		 * Looks up the named file in the current project's log directory, and does nothing without
		 * a project or with a blank directory. Example: log directory /out/WEB-INF/log and RTX.log
		 * give /out/WEB-INF/log/RTX.log; loadLogFile reports the file if it is missing.
		 */
		public void run () {
			WebInfoFolders webInfoFolders = getWebInfoFolders();
			if (webInfoFolders == null) return;
			String logDir = webInfoFolders.getLogDir();
			if (StringUtils.isBlank(logDir)) return;
			loadLogFile(new File(logDir,this.fileName));
		}
	}

	private class ShowGenericLogFileAction extends Action {
		
		public ShowGenericLogFileAction () {
			super( "Open Generic Log" );
			setToolTipText( getText() );
			setImageDescriptor( WebMLImages
					.getDescriptor( WebMLImages.Key.OPEN_LOG_FILE ) );
			setDisabledImageDescriptor( WebMLImages
					.getDescriptor( WebMLImages.Key.OPEN_LOG_FILE_DIS ) );
		}

		/**
		 * Offers *.log first, then all files. Returns null when the dialog is cancelled or the
		 * chosen path is not a regular file.
		 */
		private File getLogFile () {
			FileDialog fileDialog = new FileDialog( getSite()
					.getShell(), SWT.OPEN );
			fileDialog.setFilterExtensions( new String[] {
					"*.log", "*.*" } );
			String choosenFileName = fileDialog.open();
			if ( choosenFileName == null )
				return null;
			File file = new File( choosenFileName );
			if ( file.isFile() ) {
				return file;
			}
			return null;
		}

		public void run () {
			File logFile = getLogFile();
			if ( logFile == null || !logFile.isFile() ) return;
			loadLogFile( logFile );
		}
	}

	private ShellListener shellListener;
	private IPartListener2 partListener;
	private IAction[] actions;

	private File openedFile;
	// Length in bytes recorded at the last read; the poll compares against it to detect growth or
	// truncation.
	private long openedFile_length;

	private IWebProject webProject;

	// Serves as the identity token for the poll loop: a SyncThread keeps running only while this
	// field still refers to it.
	private Thread syncThread;
	
	private ToggleSyncLogFileAction toggleSyncLogFileAction;
	private ToggleLogTableViewerAction toggleLogTableViewerAction;

	// Built during construction, before init or createPartControl run. Both viewers receive this
	// view, and the map cannot be changed afterwards.
	private final Map<String, IWRLogViewer> viewers = Collections.unmodifiableMap( createLogViewer(this) );
	private StackLayoutHelper stackLayoutHelper;
	

  /* ========================================
	 * BEGIN NESTED STATIC SECTION
	 * ======================================== */
	public static abstract class AbstractWRLogViewer implements IWRLogViewer {
		
		/**
		 * A null id becomes an empty string, and the view must not be null, which is checked by
		 * assertion.
		 */
		public AbstractWRLogViewer(String id, WRLogView logView) {
			super();
			this.id = StringUtils.defaultString(id);
			this.logView = logView;
			Assert.isNotNull(this.logView);
		}
		
		public final Shell getShell () {
			return getLogView().getSite().getShell();
		}
		
		private final String id;		
		public final String getId() {
			return this.id;
		}

		private final WRLogView logView;
		public final WRLogView getLogView() {
			return this.logView;
		}

		/**
		 * Disposing twice throws LogViewerDisposedException from checkNotDisposed. Otherwise a
		 * failure in doDispose is logged, and the finally block still marks the viewer disposed.
		 */
		public final void dispose () {
			checkNotDisposed();
			try {
				doDispose();
			} catch (Throwable exception) {WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui"); return;}
			finally { this.isDisposed = true;	}
		}
		
		private boolean isDisposed = false;
		public final boolean isDisposed() {
			return this.isDisposed;
		}
		
		protected abstract void doDispose ();
		
		/**
		 * The view calls this before each use of a viewer, so a disposed viewer fails at once with
		 * an exception that names its id.
		 */
		public final void checkNotDisposed () {
			if ( isDisposed() ) throw new LogViewerDisposedException(this);
		}
		
		private static final class LogViewerDisposedException extends RuntimeException {
			private static final String BASE_TEXT = "Log viewer is disposed";
			private static final long serialVersionUID = -7737120686979728657L;
			private LogViewerDisposedException(IWRLogViewer logViewer) {
				// Example message: Log viewer is disposed (id=TEXT_VIEWER_ID); a null viewer gives
				// the base text alone.
				super(BASE_TEXT + (  (logViewer == null) ? "" : (" (id=" + logViewer.getId() + ")" )  ) );	
			}
		}
		
	}

	// Lets a viewer take over Find: the view's find action calls performRun and performUpdate
	// instead of its own logic. The other IFindReplaceTarget methods throw, except
	// replaceSelection, which does nothing, so such a target works only through callers that check
	// for this type first.
	public static abstract class CustomFindReplaceTarget implements IFindReplaceTarget {
		public abstract void performRun ();
		public abstract void performUpdate (FindReplaceAction findReplaceAction);
		@Deprecated
		public final boolean canPerformFind () {throw new RuntimeException("Unsupported method");}
		@Deprecated
		public final int findAndSelect (
			int widgetOffset, 
			String findString, 
			boolean searchForward,
			boolean caseSensitive, 
			boolean wholeWord
		) {throw new RuntimeException("Unsupported method");}
		@Deprecated
		public final Point getSelection () {throw new RuntimeException("Unsupported method");}
		@Deprecated
		public final String getSelectionText () {throw new RuntimeException("Unsupported method");}
		@Deprecated
		public final boolean isEditable () {throw new RuntimeException("Unsupported method");}
		@Deprecated
		public final void replaceSelection (String text) {;}		
	}
	
  /*
	 * ======================================== 
	 * END NESTED STATIC SECTION
   * ========================================
	 */

}
