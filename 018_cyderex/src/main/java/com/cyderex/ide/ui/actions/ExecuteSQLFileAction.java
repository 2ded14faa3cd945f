/*
 * Runs the SQL script files selected in the workbench against one of the databases declared in a
 * project's Model.wr. run resolves the target project, asking the user when the selection does not
 * point to exactly one project with the CydeRex nature. It then loads that project's databases,
 * offers to save unsaved editors for the scripts, and opens a dialog for the database, script
 * order, statement separator and transaction and refresh options. Those choices are kept in a
 * static map that both nested dialogs read to pre-fill the next run. The work goes to an
 * ExecuteSQLJob on its own, or, when a refresh is requested and the model is loaded, to a
 * JobsSchedulerThread together with refresh and metadata jobs.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.ExecuteSQLJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.model.WorkbenchPartLabelProvider;

public class ExecuteSQLFileAction implements IObjectActionDelegate {

    /**
     * Set by selectionChanged and read by run. run clears it in its finally block, so each run
     * needs a new selectionChanged call first.
     */
    private ISelection fSelection;

    private static Map<String, String> lastContext = new HashMap<String, String>();

    @Override
    @SuppressWarnings("unchecked")
    public void run(IAction action) {
        try {
            if (!(fSelection instanceof IStructuredSelection))
                return;
            // The unchecked cast relies on the selection holding only IFile elements.
            List<IFile> sqlFiles = ((IStructuredSelection) fSelection).toList();
            // Null means no suitable project exists or the user cancelled the project dialog. The
            // messages for those cases are already shown inside getProject.
            final IProject project = getProject(sqlFiles);
            if (project == null)
                return;
            // Computed before the dialog opens because it decides both whether the refresh
            // checkbox is enabled and whether the refresh job chain is built below.
            boolean isProjectOpen = isProjectOpen(project);
            List<IDatabase> dbs = getDatabases(project);
            // getDatabases returns null when Model.wr is missing or cannot be read, so a null list
            // and an empty list both lead to the same message.
            if (dbs == null || dbs.size() == 0) {
                MessageDialog.openInformation(
                    Workbenches.getActiveShell(),
                    "Execute SQL", 
                        "There are no available databases into the '" + project.getName() + "' web project");
                return;
            }
            // This is false only when the user cancels the save dialog. Failures while saving
            // still let execution go ahead.
            if (!saveDirtyEditors(sqlFiles))
                return;
            // Case-insensitive sort by file name, so the dialog starts in alphabetical order. For
            // example, "b.sql" and "A.sql" become "A.sql", "b.sql". The user can reorder them
            // afterwards.
            Collections.sort(sqlFiles, new Comparator<IFile>() {
                public int compare(IFile o1, IFile o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });    
            ExecuteSQLFileDialog dialog = new ExecuteSQLFileDialog(Workbenches.getActiveShell(), dbs, sqlFiles, isProjectOpen);
            dialog.open();
            // Closing the dialog any way other than a validated OK ends the action.
            if (dialog.getReturnCode() == Window.CANCEL)
                return;
            String message = "The selected SQL script ";
            message += (sqlFiles.size() > 1 ? "files are" : "file is");
            message += " going to be executed.\nContinue ?";
            if(!MessageDialog.openConfirm(Workbenches.getActiveShell(), "Execute SQL", message))
            		return;
            // The dialog's widgets are gone by now, but its public fields keep the choices. db is
            // non-null here because okPressed closes the dialog only after validate passes.
            IDatabase db = dialog.db;
            boolean transactionEnabled = dialog.transactionEnabled;
            String statementSeparator = dialog.statementSeparator;
            boolean refreshMetadata = dialog.refreshMetadata;
            List<String> paths = new ArrayList();
            List<String> encodings = new ArrayList();
            // Iterates dialog.sqlFiles rather than the local list because shiftElements replaces
            // the dialog's list with a reordered copy. The scripts therefore run in the order the
            // user arranged.
            for (IFile file : dialog.sqlFiles) {
                // paths and encodings are parallel lists: entry i of each belongs to the same
                // file.
                paths.add(file.getLocation().toFile().getCanonicalPath());
                String charset = null;
                // If the charset cannot be read, null is added, which keeps both lists the same
                // length.
                try {
                    charset = file.getCharset();
                } catch (CoreException e) {
                }
                encodings.add(charset);
            }
            // The choices are remembered before the jobs start, so the next dialog is pre-filled
            // even if execution fails. The database is identified by its "@id" value.
            lastContext.put("transactionEnabled", Boolean.toString(transactionEnabled));
            lastContext.put("refreshMetadata", Boolean.toString(refreshMetadata));
            lastContext.put("statementSeparator", statementSeparator);
            lastContext.put("db", db.valueOf("@id"));
            
            ExecuteSQLJob executeSQLJob = new ExecuteSQLJob(project, db, paths, encodings, statementSeparator, transactionEnabled);
            // The refresh chain runs only when the user asked for it and the model is loaded in
            // MFPlugin. Otherwise only the script job is scheduled.
            if (refreshMetadata && isProjectOpen) {
                // The database's "@type" attribute is looked up by name in the DB configuration to
                // pick the type passed to the refresh job.
                IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
                List <Job> jobs = new ArrayList<Job>();
                jobs.add(executeSQLJob);
                jobs.add(new RefreshDatabaseJob(project, db, dbType));
                ((List) jobs).add(new AppendDatabaseMetaDataJob(project, db, false));
                ((List) jobs).add(new FixDatabaseMetaDataJob(db));
                // The jobs are handed over in this order: execute scripts, refresh the database,
                // append metadata, fix metadata.
                JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
                scheduler.start();
            }
            else {
                executeSQLJob.schedule();
            }
        } catch (Throwable e) {
            // Any throwable raised during the whole flow, including dialogs and path resolution,
            // is shown in an error dialog instead of reaching the workbench.
            ExceptionDialog.openException(Workbenches.getActiveShell(),"Error Executing SQL", "An error occurred executing SQL files", e);
        } finally {
            fSelection = null;
        }
    }

    /**
     * Only stores the selection. All work happens in run.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        this.fSelection = selection;
    }

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /**
     * The caller gets one project, or null when there is none or the user cancels. For example,
     * files from one nature project plus non-nature projects return that project with no dialog.
     * Files from two nature projects open the dialog with both. A hasNature failure in the first
     * loop propagates to the caller.
     */
    private IProject getProject(List<IFile> sqlFiles) throws CoreException {
        List<IProject> projects = new ArrayList<IProject>();
        for (IFile file : sqlFiles) {
            IProject p = file.getProject();
            // Files can come from several projects. Each project with the CydeRex nature is
            // counted once. With exactly one, no dialog is shown. With several, the user picks
            // among them. With none, the whole workspace is offered.
            if (p.hasNature("com.cyderex.ide.wrprojectnature") && !projects.contains(p))
                projects.add(p);
        }
        if (projects.size() == 1)
            return projects.get(0);

        // In the fallback, every workspace project with the nature is offered. Even a single match
        // still goes through the dialog, because the size check above has already passed.
        if (projects.isEmpty()) {
            for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                try {
                    // A project whose nature cannot be read here, for example a closed one, is
                    // skipped silently.
                    if (p.hasNature("com.cyderex.ide.wrprojectnature"))
                        projects.add(p);
                } catch (Throwable e) {
                }
            }
        }

        if (projects.isEmpty()) {
            MessageDialog.openInformation(Workbenches.getActiveShell(), "Execute SQL",
                    "There are no available web projects into the current workspace.");
            return null;
        }

        SelectProjectDialog dialog = new SelectProjectDialog(Workbenches.getActiveShell(), projects);
        // The dialog's result holds at most the one project chosen in computeResult.
        if (dialog.open() == Window.OK)
            return (IProject) dialog.getFirstResult();
        return null;
    }

    /**
     * The model already loaded in MFPlugin is used first. Otherwise the file is parsed with the
     * "webml" persister. The result is the Database elements under WebProject/DataModel.
     */
    private List<IDatabase> getDatabases(IProject project) throws CoreException, MFException {
        if (project == null)
            return null;

        IFile modelFile = project.getFile("Model.wr");
        if (!modelFile.exists())
            return null;

        IMFRootElement model = MFPlugin.getDefault().getModel(modelFile);
        if (model == null) {
            // The file is read from disk only for this lookup. This does not make isProjectOpen
            // true.
            model = MFRegistry.getModelPersister("webml").readModel(modelFile, null).rootElement;
        }
        if (model == null)
            return null;

        // The unchecked result is used as a list of IDatabase.
        return model.selectElements("/WebProject/DataModel/db:Database");
    }
    
    /**
     * "Open" here means Model.wr exists and MFPlugin already holds its model. A model that could
     * only be read from disk counts as not open.
     */
    private boolean isProjectOpen(IProject project) {
        if (project == null)
            return false;

        IFile modelFile = project.getFile("Model.wr");
        if (!modelFile.exists())
            return false;

        IMFRootElement model = MFPlugin.getDefault().getModel(modelFile);
        if (model == null)
            return false;

        return true;
    }
    
    
    /**
     * Any error while collecting or saving editors is swallowed and reported as true, so SQL
     * execution continues without the save.
     */
    protected boolean saveDirtyEditors(List<IFile> sqlFiles) {
        try {
            return doSaveDirtyEditors(sqlFiles);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Finds dirty editors for the scripts, asks which to save, and saves those under a busy
     * cursor. It returns false only when the save dialog is cancelled.
     */
    protected boolean doSaveDirtyEditors(List<IFile> sqlFiles) {
        final List<IEditorPart> dirtyEditors = getDirtyEditors(sqlFiles);

        final List<IEditorPart> saveEditors = getEditorsToSave(dirtyEditors);
        if (saveEditors == null)
            return false;

        // dirtyEditors is walked, but only editors present in the user's chosen list get doSave.
        BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(), new Runnable() {
            @Override
            public void run() {
                Iterator<IEditorPart> iter = dirtyEditors.iterator();
                while (iter.hasNext()) {
                    IEditorPart editor = iter.next();
                    if (saveEditors.contains(editor))
                        editor.doSave(new NullProgressMonitor());
                }
            }
        });
        return true;
    }

    /**
     * Scans every page of every workbench window. The same file open in two pages yields two
     * entries.
     */
    private List<IEditorPart> getDirtyEditors(List<IFile> sqlFiles) {
        List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>(0);
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++) {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int j = 0; j < pages.length; j++) {
                IWorkbenchPage page = pages[j];
                IEditorPart[] editors = page.getDirtyEditors();
                for (int k = 0; k < editors.length; k++) {
                    IEditorPart editor = editors[k];
                    IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
                    if (inputFile != null && sqlFiles.contains(inputFile)) {
                        dirtyEditors.add(editor);
                    }
                }
            }
        }
        return dirtyEditors;
    }

    private List<IEditorPart> getEditorsToSave(List<IEditorPart> dirtyEditors) {
        // An empty list, not null, means nothing to save, so no dialog appears and the caller
        // continues.
        if (dirtyEditors.isEmpty())
            return new ArrayList<IEditorPart>(0);

        List<IEditorPart> saveEditors = new ArrayList<IEditorPart>(0);
        List<IFile> dirtyInputs = new ArrayList<IFile>(0);
        Iterator<IEditorPart> iter = dirtyEditors.iterator();
        while (iter.hasNext()) {
            IEditorPart editor = iter.next();
            IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
            // Entries are de-duplicated by input file, so the first editor found for each file
            // stands for it. For example, a.sql dirty in two windows is listed once.
            if (inputFile != null && !dirtyInputs.contains(inputFile)) {
                dirtyInputs.add(inputFile);
                saveEditors.add(editor);
            }
        }

        AdaptableList input = new AdaptableList(saveEditors);
        ListSelectionDialog dlg = new ListSelectionDialog(Workbenches.getActiveShell(), input, new WorkbenchContentProvider(),
                new WorkbenchPartLabelProvider(), "Select the resources to save:");
        // Every listed editor starts checked.
        dlg.setInitialSelections(saveEditors.toArray(new Object[saveEditors.size()]));
        dlg.setTitle("Save Resources");

        int result = dlg.open();
        // Null tells doSaveDirtyEditors that the user cancelled.
        if (result == Window.CANCEL)
            return null;

        // An empty selection saves nothing but still lets execution proceed.
        Object[] resultList = dlg.getResult();
        List<IEditorPart> editorsToSave = new ArrayList<IEditorPart>();
        for (Object object : resultList) {
            editorsToSave.add((IEditorPart) object);
        }

        return editorsToSave;
    }
    
    /**
     * Shows a single-selection list of candidate projects. The result is an empty list or a list
     * with one project, and the chosen name is remembered under "projectName".
     */
    private class SelectProjectDialog extends SelectionStatusDialog {

        private TableViewer projectViewer;

        private List<IProject> projects;

        public SelectProjectDialog(Shell parentShell, List<IProject> projects) {
            super(parentShell);
            setTitle("Execute SQL");
            setShellStyle(getShellStyle() | SWT.RESIZE);
            this.projects = projects;
            setHelpAvailable(false);
        }

        @Override
        public void create() {
            super.create();
            // Enforces a 300x300 minimum after the shell exists, since getShell is only available
            // once super.create has run.
            getShell().setMinimumSize(300, 300);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite comp = (Composite) super.createDialogArea(parent);
            comp.setLayout(new GridLayout());

            Label label = DialogUtils.createLabel(comp, "Select the target Web Project:", SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            label.setLayoutData(gd);

            Table dbTable = DialogUtils.createTable(comp, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
            gd = new GridData(GridData.FILL_BOTH);
            dbTable.setLayoutData(gd);
            dbTable.setHeaderVisible(false);

            TableColumn col = new TableColumn(dbTable, SWT.NONE);
            col.setResizable(true);
            col.setWidth(200);

            projectViewer = new TableViewer(dbTable);
            projectViewer.setLabelProvider(new WorkbenchLabelProvider());
            projectViewer.setContentProvider(new ArrayContentProvider());
            // A double-click computes the result and confirms at once, without the OK button.
            projectViewer.addDoubleClickListener(new IDoubleClickListener() {
                
                @Override
                public void doubleClick(DoubleClickEvent event) {
                    computeResult();
                    okPressed();
                }
            });
            projectViewer.setInput(projects);

            // The pre-selection is the only candidate, or the project whose name matches the
            // remembered one. If the map has entries but no "projectName", get returns null,
            // nothing matches and nothing is selected.
            IProject project = null;
            if (projects.size() == 1) {
                project = projects.get(0);
            } else if (!lastContext.isEmpty()){
                String projectName = lastContext.get("projectName");
                for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
                    IProject p = (IProject) iterator.next();
                    if (p.getName().equals(projectName)){
                        project = p;
                        break;
                    }
                }
            }
            if (project != null)
                projectViewer.setSelection(new StructuredSelection(project));
            return comp;
        }

        /**
         * With no selection the result stays empty, and the remembered name is updated only when a
         * project was chosen.
         */
        protected void computeResult() {
            List<IProject> result = new ArrayList<IProject>();
            IProject project = (IProject) ((IStructuredSelection) projectViewer.getSelection()).getFirstElement();
            if (project != null) {
                result.add(project);
                lastContext.put("projectName", project.getName());
            }
            setResult(result);
        }
    }

    /**
     * Its public fields are the dialog's output and are read by run after it closes. The
     * constructor restores earlier choices from lastContext before any widgets exist, and the
     * widgets then show and update those fields.
     */
    private class ExecuteSQLFileDialog extends TitleAreaDialog {

        /**
         * shiftElements replaces this list with a reordered copy.
         */
        public List<IFile> sqlFiles;

        public List<IDatabase> dbs;
        
        /**
         * Stays null until restored or selected. validate blocks OK while it is null.
         */
        public IDatabase db;
        
        /**
         * Controls whether the refresh checkbox can be changed.
         */
        private boolean isProjectOpen;

        public String statementSeparator;

        /**
         * Defaults to true. Only a remembered "false" turns it off.
         */
        public boolean transactionEnabled = true;

        public boolean refreshMetadata = true;
        
        private TableViewer dbViewer;

        private TableViewer sqlViewer;

        private Button upButton;

        private Button downButton;
        
        public ExecuteSQLFileDialog(Shell parentShell, List<IDatabase> dbs, List<IFile> sqlFiles, boolean isProjectOpen) {
            super(parentShell);
            this.dbs = dbs;
            this.sqlFiles = sqlFiles;
            // With one database it is preselected. Otherwise the remembered "@id" is matched. For
            // example, a stored "db2" with databases db1 and db2 preselects db2, and no match
            // leaves db null.
            if (dbs.size() == 1) {
                db = dbs.get(0);
            } else if (!lastContext.isEmpty()){
                String dbId = lastContext.get("db");
                for (Iterator iterator = dbs.iterator(); iterator.hasNext();) {
                    IDatabase database= (IDatabase) iterator.next();
                    if (database.valueOf("@id").equals(dbId) ){
                        db = database;
                        break;
                    }
                }
            }
            if (!lastContext.isEmpty()) {
                // !"false".equals treats a missing key (null) as true.
                transactionEnabled = !"false".equals(lastContext.get("transactionEnabled"));
                statementSeparator = lastContext.get("statementSeparator");
                refreshMetadata = !"false".equals(lastContext.get("refreshMetadata"));
            }
            // A missing or blank remembered separator falls back to ";".
            if (StringUtils.isBlank(statementSeparator))
                statementSeparator = ";";
            this.isProjectOpen = isProjectOpen;
            setHelpAvailable(false);
        }

        @Override
        public void create() {
            super.create();
            getShell().setText("Execute SQL");
            setTitle("Execute SQL");
            setMessage("Execute one or more SQL scripts on a specified database.");
            setTitleImage(WebMLImages.get(WebMLImages.Key.EXEC_SQL_WIZBAN));
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            Composite mainComp = DialogUtils.createComposite(area, SWT.NONE);
            mainComp.setLayout(new GridLayout());
            
            createDatabaseSection(mainComp);
            createSQLSection(mainComp);
            createBottomSection(mainComp);
            
            applyDialogFont(mainComp);
            return area;
        }

        private void createDatabaseSection(Composite parent){
            Label label = DialogUtils.createLabel(parent, "Select the target database:", SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            label.setLayoutData(gd);
            
            Table dbTable = DialogUtils.createTable(parent, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
            dbTable.setHeaderVisible(false);
            
            TableColumn col = new TableColumn(dbTable, SWT.NONE);
            col.setResizable(true);
            // The column is sized to about 80 average characters of the dialog font.
            col.setWidth(convertWidthInCharsToPixels(80));
            
            dbViewer = new TableViewer(dbTable);
            dbViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
            dbViewer.setContentProvider(new ArrayContentProvider());
            dbViewer.setInput(dbs);
            // The selection is set before the listener is added, so the pre-selection does not
            // trigger validate when the dialog opens.
            if (db != null)
                dbViewer.setSelection(new StructuredSelection(db));
            dbViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    // An empty selection sets db to null, and validate then shows the error.
                    db = (IDatabase) ((IStructuredSelection)dbViewer.getSelection()).getFirstElement();
                    validate();
                }
            });
            
        }

        @Override
        protected void okPressed() {
            // OK closes the dialog only when validate passes. This guarantees run a non-null db
            // and a non-blank separator.
            if (validate())
                super.okPressed();
        }
        
        private void createSQLSection(Composite parent){
            Composite comp = DialogUtils.createComposite(parent, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            comp.setLayout(new GridLayout(2, false));
            Label label = DialogUtils.createLabel(comp, "SQL Scripts to execute: ", SWT.NONE);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan =2;
            label.setLayoutData(gd);
            
            Composite leftPanel = DialogUtils.createComposite(comp, SWT.NONE);
            leftPanel.setLayout(new GridLayout());
            
            // The table is single-selection, so at most one script moves per click, although
            // shiftElements works on a set of selected elements.
            Table sqlTable = DialogUtils.createTable(leftPanel, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
            TableColumn col = new TableColumn(sqlTable, SWT.NONE);
            col.setResizable(true);
            col.setWidth(convertWidthInCharsToPixels(80));
            sqlTable.setHeaderVisible(false);
            
            sqlViewer = new TableViewer(sqlTable);
            sqlViewer.setLabelProvider(new WorkbenchLabelProvider());
            sqlViewer.setContentProvider(new ArrayContentProvider());
            sqlViewer.setInput(sqlFiles);
            // The Up/Down buttons are re-enabled each time the selected script changes.
            sqlViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    updateMoveButtons(upButton, downButton);
                }
            });
            
            Composite rightPanel = DialogUtils.createComposite(comp, SWT.NONE);
            rightPanel.setLayout(new GridLayout());
            
            upButton = DialogUtils.createButton(rightPanel, "Up");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.verticalAlignment = SWT.BEGINNING;
            upButton.setLayoutData(gd);
            // Both buttons start disabled because no script is selected when the dialog opens.
            upButton.setEnabled(false);
            upButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    shiftElements(true);
                };
            });
            
            downButton = DialogUtils.createButton(rightPanel, "Down");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.verticalAlignment = SWT.BEGINNING;
            downButton.setLayoutData(gd);
            downButton.setEnabled(false);
            downButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    shiftElements(false);
                };
            });
        }
        
        private void createBottomSection(Composite parent){
            Composite sepComp = new Composite(parent, SWT.NONE);
            sepComp.setLayout(new GridLayout(2, false));
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalAlignment = SWT.BEGINNING;
            gd.minimumWidth = 200;
            sepComp.setLayoutData(gd);
            final Text stmtSep = DialogUtils.createStringField(sepComp, "Statement Separator:");
            stmtSep.setText(statementSeparator);
            // The field's text is copied to statementSeparator on each key release, and the OK
            // state is rechecked.
            stmtSep.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    statementSeparator = stmtSep.getText();
                    validate();
                }
            });
            
            final Button transactionCheck = new Button(parent, SWT.CHECK | SWT.FLAT | Window.getDefaultOrientation());
            transactionCheck.setText("Enable SQL Transaction");
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            transactionCheck.setLayoutData(gd);
            SelectionListener checkboxListener = new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    transactionEnabled = transactionCheck.getSelection();
                }
            };
            transactionCheck.addSelectionListener(checkboxListener);
            // The checkbox shows the restored value. setting it in code does not run the listener.
            transactionCheck.setSelection(transactionEnabled);
            
            final Button refreshMetadataCheck = new Button(parent, SWT.CHECK | SWT.FLAT | Window.getDefaultOrientation());
            refreshMetadataCheck.setText("Refresh database when finish");
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            refreshMetadataCheck.setLayoutData(gd);
            checkboxListener = new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    refreshMetadata = refreshMetadataCheck.getSelection();
                }
            };
            refreshMetadataCheck.addSelectionListener(checkboxListener);
            refreshMetadataCheck.setSelection(refreshMetadata);
            // When the model is not loaded the checkbox is disabled, and run ignores
            // refreshMetadata in that case anyway.
            refreshMetadataCheck.setEnabled(isProjectOpen);
            
        }
        
        /**
         * true moves selected items up and false moves them down, working on a copy of the viewer
         * input. The up pass goes from index 1 forward, swapping each selected item with the one
         * before it. For example, [A,B,C] with C selected becomes [A,C,B]. The down pass goes from
         * index n-2 back to 0, swapping with the next item. For example, [A,B,C] with A selected
         * becomes [B,A,C].
         */
        private void shiftElements(boolean shiftDirection) {
            List elems = (List) sqlViewer.getInput();

            List newElems = new ArrayList(elems);
            Set selectedElements = new HashSet(((IStructuredSelection) sqlViewer.getSelection()).toList());
            int n = sqlViewer.getTable().getItemCount();
            for (int i = 1; i < n; i++) {
                if (shiftDirection) {
                    Object elem = newElems.get(i);
                    if (selectedElements.contains(elem)) {
                        Object elem2 = newElems.get(i - 1);

                        newElems.set(i - 1, elem);
                        newElems.set(i, elem2);
                    }

                } else {
                    Object elem = newElems.get(n - i - 1);
                    if (selectedElements.contains(elem)) {
                        Object elem2 = newElems.get(n - i);

                        newElems.set(n - i, elem);
                        newElems.set(n - i - 1, elem2);
                    }
                }
            }

            // The viewer and sqlFiles both get the new list, so run executes in the displayed
            // order.
            sqlViewer.setInput(newElems);
            sqlFiles = newElems;
            updateMoveButtons(upButton, downButton);
        }

        /**
         * Up is disabled when the first row is selected and Down when the last row is selected.
         * With no selection both are disabled. The parameters hold the same buttons as the fields.
         */
        private void updateMoveButtons(Button upButton, Button downButton) {
            IStructuredSelection selection = (IStructuredSelection) sqlViewer.getSelection();
            if (selection.size() > 0) {
                upButton.setEnabled(!selection.toList()
                        .contains(sqlViewer.getElementAt(0)));
                downButton.setEnabled(!selection.toList().contains(
                        sqlViewer.getElementAt(sqlViewer.getTable()
                                .getItemCount() - 1)));
            } else {
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
        }

        /**
         * The old message is cleared, then db is checked before the separator, so only the first
         * problem is shown. The return value decides whether okPressed closes the dialog.
         */
        private boolean validate() {
            setErrorMessage(null);
            if (db == null) {
                setErrorMessage("Select one of the available database");
                return false;
            }
            if (StringUtils.isBlank(statementSeparator)) {
                setErrorMessage("Insert a valid statement separator (e.g. ';')");
                return false;
            }
            return true;
        }
        
    }

}
