/*
 * Runs a SQL script against the database element selected in the workbench. run() opens a dialog
 * prefilled from the static lastContext map, which keeps the script path, separator and two flags
 * from the last confirmed run for the rest of the session. It then offers to save dirty editors
 * open on that script, asks for confirmation, writes the choices back into lastContext and builds
 * an ExecuteSQLJob. When metadata refresh is on, that job goes to a JobsSchedulerThread together
 * with a database refresh job and a metadata append job; otherwise it is scheduled alone.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.ExecuteSQLJob;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.StringButtonFieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchPartLabelProvider;

/**
 * Execute SQL Action
 */
public class ExecuteSQLAction extends LazySelectionAction {
	
	/**
	 * Shared by every instance of the action. It is written only after the user confirms execution
	 * and is read by the dialog constructor to prefill its fields; flags are stored as the strings
	 * "true" or "false".
	 */
	private static Map<String, String> lastContext = new HashMap<String, String>();
	
	public ExecuteSQLAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * The action is enabled only when the selection resolves to an IDatabase model element, which
	 * lets run() cast without a check.
	 */
	protected final boolean calculateEnabled() {
		return SelectionHelper.getModelElement(getSelection(), true) instanceof IDatabase;
	}

	public void run(){
		IDatabase db = (IDatabase)SelectionHelper.getModelElement(getSelection(), true);
		// The project comes from the file behind the database's web project, and its absolute
		// filesystem location becomes the starting folder of the file browser.
		IProject project = MFPlugin.getDefault().getFile(db.getWebProject()).getProject();
		String basePath = project.getLocation().toFile().getAbsolutePath();
		SQLScriptChooserDialog dialog = new SQLScriptChooserDialog(Workbenches.getActiveShell(), basePath);
		dialog.open();
		// Cancelling ends the action before any editor is saved or any choice is remembered.
		if (dialog.getReturnCode() == Window.CANCEL) {
			return;
		}
		String scriptFilePath = dialog.sqlFile;
		String statementSeparator = dialog.statementSeparator;
		boolean transactionEnabled = dialog.transactionEnabled;
		boolean refreshMetadata = dialog.refreshMetadata;
		// The dialog accepts an empty file field, so a blank path stops the action here without a
		// message.
		if (StringUtils.isBlank(scriptFilePath)) {
			return;
		}
		// This returns false only when the user cancels the save-resources list, and then nothing
		// is executed.
		if (!saveDirtyEditors(scriptFilePath))
			return;

		
		final String question = "The selected SQL script file is going to be executed.\nContinue ?";
		if (!MessageDialog.openConfirm(Workbenches.getActiveShell(), "Execute SQL", question))
			return;


		// The context is stored only after confirmation, so a run that is declined keeps the
		// previous context for the next dialog.
		lastContext.put("scriptFilePath", scriptFilePath);
		lastContext.put("transactionEnabled", Boolean.toString(transactionEnabled));
		lastContext.put("refreshMetadata", Boolean.toString(refreshMetadata));
		lastContext.put("statementSeparator", statementSeparator);
		
		// The job takes lists of scripts and encodings; here the list holds the single chosen
		// path.
		List<String> sqlFiles = new ArrayList<String>();
		sqlFiles.add(scriptFilePath);
		List<String> encodings = new ArrayList<String>();
		ExecuteSQLJob executeSQLJob = new ExecuteSQLJob(project, db, sqlFiles, encodings, statementSeparator, transactionEnabled);
		// The jobs are listed in the order: run the script, refresh the database, then append its
		// metadata. The scheduler thread receives them in that order.
		if (refreshMetadata) {
			// The database type is looked up in the plugin's DB configuration by the value of the
			// element's @type attribute.
			IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
			List<Job> jobs = new ArrayList<Job>();
			jobs.add(executeSQLJob);
			jobs.add(new RefreshDatabaseJob(project, db, dbType));
			jobs.add(new AppendDatabaseMetaDataJob(project, db, false));
			JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
			scheduler.start();
		} else {
			executeSQLJob.schedule();
		}
	}
	
	
	/**
	 * Modal dialog that collects the script path, separator and two flags into public fields,
	 * which run() reads after open() returns. Widget listeners copy each edit into these fields as
	 * the user works.
	 */
	private class SQLScriptChooserDialog extends TitleAreaDialog {
		
		private String basePath;
		
		public String sqlFile;

		public String statementSeparator;
		
		public boolean transactionEnabled = true;
		
		public boolean refreshMetadata = true;
		
		public SQLScriptChooserDialog(Shell parentShell, String basePath) {
			super(parentShell);
			this.basePath = basePath;
			// Prefills the fields from the last confirmed run. A missing flag entry counts as
			// true, because only the exact string "false" turns a flag off.
			if (!lastContext.isEmpty()) {
				sqlFile = lastContext.get("scriptFilePath");
				transactionEnabled = !"false".equals(lastContext.get("transactionEnabled"));
				statementSeparator = lastContext.get("statementSeparator");
				refreshMetadata = !"false".equals(lastContext.get("refreshMetadata"));
			}
			// If the remembered separator is blank or absent, it falls back to a semicolon.
			if (StringUtils.isBlank(statementSeparator))
				statementSeparator = ";";
			
			setHelpAvailable(false);
		}

		@Override
		public void create() {
			super.create();
			getShell().setText("Execute SQL");
			setTitle("Execute SQL");
			setMessage("Execute a SQL script on the selected database.");
			setTitleImage(WebMLImages.get(WebMLImages.Key.EXEC_SQL_WIZBAN));
		}
		

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);

			// top level composite
			Composite topLevel = new Composite(area, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
			// SQL script selection
			Composite sqlSelectionArea = new Composite(topLevel, SWT.NONE);
			GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
			sqlSelectionArea.setLayoutData(dirSelectionData);
			
			GridLayout dirSelectionLayout = new GridLayout();
			dirSelectionLayout.makeColumnsEqualWidth = false;
			sqlSelectionArea.setLayout(dirSelectionLayout);
			// The button opens a native file chooser that starts in the project folder and shows
			// *.sql files first. A cancelled chooser returns null, which leaves the field
			// unchanged.
			final StringButtonFieldEditor fileFieldEditor = new StringButtonFieldEditor("fileSelect", //$NON-NLS-1$
					"SQL script file: ", //$NON-NLS-1$
					sqlSelectionArea) {
				@Override
				protected String changePressed() {
					FileDialog dialog = new FileDialog(getShell());
					dialog.setText("Select SQL script file."); //$NON-NLS-1$
					dialog.setFilterPath(basePath);
					dialog.setFilterExtensions(new String[] { "*.sql", "*.*" }); //$NON-NLS-1$
					return dialog.open();
				}
			};
			// The initial value is set before the modify listener is added, and sqlFile already
			// holds it. Later typing or browsing copies the text back into sqlFile.
			fileFieldEditor.setStringValue(sqlFile);
			fileFieldEditor.getTextControl(sqlSelectionArea).addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					sqlFile = fileFieldEditor.getStringValue();
				}
			});

			Composite sepComp = new Composite(topLevel, SWT.NONE);
			sepComp.setLayout(new GridLayout(2, false));
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalAlignment = SWT.BEGINNING;
			gd.minimumWidth = 200;
			sepComp.setLayoutData(gd);
			final Text stmtSep = DialogUtils.createStringField(sepComp, "Statement Separator:");
			stmtSep.setText(statementSeparator);
			// Each key release copies the text into statementSeparator and shows an error while it
			// is blank. The error is only a message and does not disable OK.
			stmtSep.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
				}
				public void keyReleased(KeyEvent e) {
					statementSeparator = stmtSep.getText();
					setErrorMessage(null);
					if (StringUtils.isBlank(statementSeparator)) {
						setErrorMessage("Insert a valid statement separator (e.g. ';')");
					}
				};
			});

			
			final Button transactionCheck = new Button(topLevel, SWT.CHECK | SWT.FLAT
					| Window.getDefaultOrientation());
			transactionCheck.setText("Enable SQL Transaction");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			transactionCheck.setLayoutData(gd);
			SelectionListener checkboxListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					transactionEnabled = transactionCheck.getSelection();
				};
			};
			transactionCheck.addSelectionListener(checkboxListener);
			// The selection is set after the listener is added. SWT's setSelection fires no
			// selection event, so the field keeps its constructor value until the user clicks.
			transactionCheck.setSelection(transactionEnabled);

			final Button refreshMetadataCheck = new Button(topLevel, SWT.CHECK | SWT.FLAT
					| Window.getDefaultOrientation());
			refreshMetadataCheck.setText("Refresh database when finish");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			refreshMetadataCheck.setLayoutData(gd);
			checkboxListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					refreshMetadata = refreshMetadataCheck.getSelection();
				};
			};
			refreshMetadataCheck.addSelectionListener(checkboxListener);
			refreshMetadataCheck.setSelection(refreshMetadata);

			applyDialogFont(area);

			return area;
		}
	}
	
	/**
	 * The path is canonicalized so it can be compared with the canonical paths of editor inputs.
	 * Any exception, including an IOException from canonicalization, is swallowed and the method
	 * returns true, so execution continues without saving.
	 */
	protected boolean saveDirtyEditors(String sqlFilePath){
		try {
			return doSaveDirtyEditors(new File(sqlFilePath).getCanonicalPath());
		} catch (Throwable e) {
		}
		return true;
	}
	
	/**
	 * Collects the dirty editors on the script, lets the user choose which to save, then saves the
	 * chosen ones under a busy cursor. It returns false only when the chooser is cancelled; with
	 * no dirty editors, no dialog appears and it returns true.
	 */
	protected boolean doSaveDirtyEditors(final String sqlFilePath){
		final List<IEditorPart> dirtyEditors = getDirtyEditors(sqlFilePath);
		final List<IEditorPart> saveEditors = getEditorsToSave(dirtyEditors);
		if (saveEditors == null)
			return false;

        BusyIndicator.showWhile(
        		Workbenches.getActiveShell().getDisplay(),
                new Runnable() {
                    public void run() {
                        Iterator<IEditorPart> iter = dirtyEditors.iterator();
                        while (iter.hasNext()) {
                            IEditorPart editor = iter.next();
                            // Only editors the user left checked are saved; the rest keep their
                            // unsaved changes.
                            if (saveEditors.contains(editor)) {
                                editor.doSave(new NullProgressMonitor());
                            }
                        }
                    }
                });
		return true;
	}
	
	/**
	 * Walks every page of every workbench window and keeps the dirty editors whose workspace file
	 * has the same canonical path. Editors with no workspace file, or whose path cannot be
	 * canonicalized, are skipped.
	 */
	private List<IEditorPart> getDirtyEditors(String sqlFilePath) {
		List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>(0);
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];
				IEditorPart[] editors = page.getDirtyEditors();
				for (int k = 0; k < editors.length; k++) {
					IEditorPart editor = editors[k];
					IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
					if (inputFile != null) {
						try {
							String path = inputFile.getLocation().toFile().getCanonicalPath();
							if (sqlFilePath.equals(path)) {
								dirtyEditors.add(editor);
							}
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return dirtyEditors;
	}
	
    /**
     * Returns an empty list without a dialog when nothing is dirty, null when the dialog is
     * cancelled, and otherwise the editors the user left checked.
     */
    private List<IEditorPart> getEditorsToSave(List<IEditorPart> dirtyEditors){
        if(dirtyEditors.isEmpty()){
            return new ArrayList<IEditorPart>(0);
        }

        List<IEditorPart> saveEditors = new ArrayList<IEditorPart>(0);
        List<IFile> dirtyInputs = new ArrayList<IFile>(0);
        for (Iterator<IEditorPart> iter = dirtyEditors.iterator(); iter
                .hasNext();) {
            IEditorPart editor = iter.next();
            IFile inputFile = ResourceUtil.getFile(editor
                    .getEditorInput());
            // Keeps one editor per file. If two dirty editors share an input file, only the first
            // is offered and saved.
            if (inputFile != null && !dirtyInputs.contains(inputFile)) {
                dirtyInputs.add(inputFile);
                saveEditors.add(editor);
            }
        }
        
        AdaptableList input = new AdaptableList(saveEditors);
        ListSelectionDialog dlg = new ListSelectionDialog(Workbenches
                .getActiveShell(), input,
                new WorkbenchContentProvider(),
                new WorkbenchPartLabelProvider(),
                "Select the &resources to save:");
        // Every offered editor starts checked, so pressing OK at once saves all of them.
        dlg.setInitialSelections(saveEditors.toArray(new Object[saveEditors
                .size()]));
        dlg.setTitle("Save Resources");
        int result = dlg.open();
        if (result == Window.CANCEL) {
            return null;
        }

        Object[] resultList = dlg.getResult();
        List<IEditorPart> editorsToSave = new ArrayList<IEditorPart>();
        for (Object object : resultList) {
            editorsToSave.add((IEditorPart)object);
        }
        return editorsToSave;
    }
}
