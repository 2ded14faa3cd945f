/*
 * Refreshes the stored metadata of a selected database element, but only after checking that the
 * element's type is set and known, and that the type's JDBC driver files are in the driver folder.
 * If drivers are missing, a modal dialog lists them as links that copy a user-chosen file into the
 * driver folder under the expected name. While the dialog is open, a background thread re-checks
 * the folder every half second and updates the dialog on the UI thread. The refresh goes ahead
 * only when the dialog is closed with OK and no files are missing. It runs as three jobs in order:
 * refresh, append metadata, then fix metadata.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The action to refresh database metadata.
 */
public class RefreshDatabaseAction extends LazySelectionAction {

    /**
     * Creates an action for workbench part.
     * 
     * @param part The workbench part.
     */
    public RefreshDatabaseAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected final boolean calculateEnabled() {
        // Enabled only when the selection resolves to a single model element that is an IDatabase;
        // an empty selection yields a non-database result, so the action stays disabled.
        IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
        return elem instanceof IDatabase;
    }

    @Override
    public void run() {
        // The cast relies on calculateEnabled having accepted this same selection.
        IDatabase db = (IDatabase) SelectionHelper.getModelElement(getSelection(), true);
        RefreshDatabaseAction.refresh(db);
    }

    /**
     * If the missing driver files do not exist show a message in a modal dialog.
     * 
     * @param dbType Driver type.
     * @return <code>true</code> if all driver files are available, <code>false</code> otherwise.
     */
    public static final boolean showMissingDriversMessage(IDBType dbType) {
        // The dialog is built here but opened only inside verifyFiles, and only when at least one
        // driver file is absent from the plugin's driver location.
        File folder = new File(DBPlugin.getDefault().getDriverLocationPath());
        DatabaseMissingJarsDialog dialog = new DatabaseMissingJarsDialog(Workbenches.getActiveShell(), folder, dbType);
        return dialog.verifyFiles();
    }

    /**
     * Executes the refresh database jobs.
     * 
     * @param db Database to be refreshed.
     */
    public static final void refresh(IDatabase db) {
        // A null list means a check failed and the user has already been told, through an error
        // dialog or the missing-driver dialog, so nothing is scheduled.
        List<Job> jobs = getRefreshJobs(db);
        if (jobs == null) {
            return;
        }
        // The whole ordered list goes to one JobsSchedulerThread, so the caller does not wait for
        // the jobs.
        JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
        scheduler.start();
    }

    /**
     * Get jobs for refreshing database metadata.
     * 
     * @param db Database to be refreshed.
     * @return A list with all jobs necessary to refresh the database.
     */
    public static final List<Job> getRefreshJobs(IDatabase db) {
        // An empty type attribute means no database type was chosen; the refresh is refused before
        // any driver lookup.
        String type = db.valueOf("@type");
        if (type.equals("")) {
            ExceptionDialog.openException(Workbenches.getActiveShell(), "Database Problems", "Unable to refresh the database. Please specify the database type", null);
            return null;
        }
        // The configuration returns null for a name it does not know, which is reported with the
        // name included.
        IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(type);
        if (dbType == null) {
            ExceptionDialog.openException(Workbenches.getActiveShell(), "Database Problems", "Unable to refresh the database. Unknown database type: " + type, null);
            return null;
        }

        // This may block on a modal dialog until the user closes it.
        if (!showMissingDriversMessage(dbType)) {
            return null;
        }
        List<Job> jobs = new ArrayList<Job>(2);
        // The project is the one holding the file of the database's root element; the first two
        // jobs work within it.
        IProject project = MFPlugin.getDefault().getFile(db.getRootElement()).getProject();
        jobs.add(new RefreshDatabaseJob(project, db, dbType));
        jobs.add(new AppendDatabaseMetaDataJob(project, db, false));
        // Subclassed so that, after the metadata fix runs on the UI thread, the current property
        // tab is redrawn with the new metadata; the fix job's status is returned unchanged.
        jobs.add(new FixDatabaseMetaDataJob(db) {

            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                IStatus status = super.runInUIThread(monitor);
                SelectionHelper.refreshCurrentPropertyTab();
                return status;
            }
        });
        return jobs;
    }

    /**
     * The type's comma-separated driver names are checked in their configured order, and empty
     * tokens are dropped. For example, with "a.jar,,b.jar" and only b.jar present, the result is
     * [dir/a.jar]. Keeping the order makes two results compare equal whenever the same files are
     * missing.
     */
    private static List<File> getMissingFiles(File dir, IDBType dbType) {
        String[] driverFileNames = StringUtils.split(dbType.getDriverFileNames(), ",");
        List<File> missingFiles = new ArrayList<File>(driverFileNames.length);
        for (int i = 0; i < driverFileNames.length; i++) {
            File driverFile = new File(dir, driverFileNames[i]);
            if (!driverFile.exists()) {
                missingFiles.add(driverFile);
            }
        }
        return missingFiles;
    }

    /**
     * Modal dialog that lists missing driver files as clickable links and keeps its icon, texts
     * and link images in step with the driver folder while it is open.
     */
    static class DatabaseMissingJarsDialog extends IconAndMessageDialog {

        private final IDBType dbType;
        /**
         * Read by the polling thread as well as the UI thread.
         */
        final File dir;
        /**
         * Last path returned by the file chooser; it becomes the chooser's starting path next time
         * and is stored in the dialog settings under PATH.
         */
        String basePath;
        private static final String PATH = "PATH";
        final IDialogSettings settings;
        /**
         * Set by verifyFiles, then replaced by the polling thread whenever the folder contents
         * change; read by the UI thread when it rebuilds the messages.
         */
        private List<File> missingFiles;
        private UpdateThread updateThread;
        private Composite missingFilesComposite;
        private Label messageLabelTop, messageLabelBottom;
        /**
         * One link per file that was missing when the dialog was built; files are looked up by
         * File equality.
         */
        private Map<File, ImageHyperlink> missingFilesMap = new HashMap<File, ImageHyperlink>();

        /**
         * Polls the driver folder and pushes changes into the dialog.
         */
        class UpdateThread extends Thread {

            /**
             * Cleared by verifyFiles once the dialog returns, or by the thread itself on any
             * error.
             */
            private boolean run = true;

            @Override
            public void run() {
                while (run) {
                    try {
                        // The thread sleeps before each check, so the first check comes half a
                        // second after the thread starts.
                        sleep(500L);
                        // Until the shell exists, and after it is disposed, each pass does nothing
                        // but sleep, until the flag is cleared.
                        if (getShell() == null || getShell().isDisposed()) {
                            continue;
                        }
                        final List<File> latestMissingFiles = getMissingFiles(dir, dbType);
                        // List equality compares order and File paths; since getMissingFiles keeps
                        // the configured order, any file appearing or disappearing changes the
                        // result.
                        if (!missingFiles.equals(latestMissingFiles)) {
                            missingFiles = latestMissingFiles;
                            // update the dialog in the UI thread
                            getShell().getDisplay().syncExec(new Runnable() {

                                public void run() {
                                    updateDialogContent();
                                }
                            });
                        }
                    } catch (Throwable e) {
                        // Any failure, for example a disposed display inside syncExec, ends the
                        // polling loop.
                        run = false;
                    }
                }
            }
        }

        /**
         * Parent shell.
         * 
         * @param parentShell
         */
        private DatabaseMissingJarsDialog(Shell parentShell, File dir, IDBType dbType) {
            super(parentShell);
            this.dbType = dbType;
            this.dir = dir;
            setShellStyle(getShellStyle() | SWT.RESIZE);
            // Settings live in a section named after this class's simple name plus ".FileDialog";
            // basePath falls back to an empty string when there is no section or no stored value.
            this.settings = WRUIPlugin.getDefault().retrieveDialogSettings(this.getClass().getSimpleName().concat(".FileDialog"));
            if (settings != null) {
                this.basePath = settings.get(PATH);
            }
            if (basePath == null) {
                this.basePath = "";
            }
            // Created here but started only when the message area is built, so it never polls
            // before the widgets exist.
            updateThread = new UpdateThread();
        }

        protected void configureShell(Shell shell) {
            super.configureShell(shell);
        }

        protected void createButtonsForButtonBar(Composite parent) {
            // OK is the only button, so open() returns CANCEL only when the window is closed
            // another way, such as Escape or the close box.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }

        protected Control createDialogArea(Composite parent) {
            // The message area is built directly in the parent, with no extra dialog-area
            // composite.
            createMessageArea(parent);
            return parent;
        }

        protected Control createMessageArea(Composite composite) {
            // create composite
            // create message
            composite = (Composite) super.createMessageArea(composite);
            GridLayout gl;
            GridData gd;
            // A single column holds, from top to bottom: the top message, the file links and the
            // bottom message.
            Composite mainComposite = new Composite(composite, SWT.NONE);
            mainComposite.setFont(mainComposite.getParent().getFont());
            gl = new GridLayout();
            gl.horizontalSpacing = 0;
            gl.verticalSpacing = 5;
            gl.marginHeight = 0;
            gl.marginWidth = 0;
            mainComposite.setLayout(gl);
            gd = null;
            gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            // Width hints of 300 dialog units let the wrapping labels compute a height.
            gd.widthHint = convertHorizontalDLUsToPixels(300);
            gd.heightHint = SWT.DEFAULT;
            mainComposite.setLayoutData(gd);

            messageLabelTop = new Label(mainComposite, getMessageLabelStyle());
            gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            gd.widthHint = convertHorizontalDLUsToPixels(300);
            gd.heightHint = SWT.DEFAULT;
            messageLabelTop.setLayoutData(gd);

            missingFilesComposite = new Composite(mainComposite, SWT.NONE);
            gl = new GridLayout();
            gl.horizontalSpacing = 0;
            gl.verticalSpacing = 5;
            gl.marginHeight = 0;
            gl.marginWidth = 0;
            missingFilesComposite.setLayout(gl);

            gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            missingFilesComposite.setLayoutData(gd);

            // Links are made only for files missing at this moment; a link stays in place after
            // its file is provided and only its image changes.
            for (final File missingFile : missingFiles) {
                createMissingFileHyperLink(missingFile);
            }

            messageLabelBottom = new Label(mainComposite, getMessageLabelStyle());
            gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            gd.widthHint = convertHorizontalDLUsToPixels(300);
            gd.heightHint = SWT.DEFAULT;
            messageLabelBottom.setLayoutData(gd);

            // The texts are filled in right after the poller starts, so the dialog never opens
            // blank. At this point missingFiles is still the non-empty list found by verifyFiles.
            updateThread.start();
            updateDialogContent();

            return composite;
        }

        private void createMissingFileHyperLink(final File missingFile) {
            // Links use the platform's active-hyperlink colour and are always underlined.
            HyperlinkSettings linkSettings = new HyperlinkSettings(missingFilesComposite.getDisplay());
            Color activeForeground = linkSettings.getActiveForeground();
            final ImageHyperlink hLink = new ImageHyperlink(missingFilesComposite, SWT.NONE);
            hLink.setFont(hLink.getParent().getFont());
            hLink.setUnderlined(true);
            hLink.setForeground(activeForeground);
            // The initial image shows whether the file already exists in the driver folder.
            updateHyperLink(hLink, missingFile, dir);
            hLink.setText(missingFile.getName());
            hLink.addHyperlinkListener(new HyperlinkAdapter() {

                public void linkActivated(HyperlinkEvent e) {
                    try {
                        // Each click may change the starting folder; the new path is saved at
                        // once, and a copy error is shown without closing the dialog.
                        basePath = fixMissingFile(hLink, missingFile, dir, basePath);
                        if (settings != null) {
                            settings.put(PATH, basePath);
                        }
                    } catch (IOException ex) {
                        ExceptionDialog.openException(Workbenches.getActiveShell(), "Error", ex.getLocalizedMessage(), ex);
                    }
                }
            });
            missingFilesMap.put(missingFile, hLink);
        }

        /**
         * Opens a file chooser and copies the chosen file into targetFolder under the missing
         * file's name, so the copy also renames it. For example, picking /tmp/driver-9.jar for a
         * missing x.jar gives targetFolder/x.jar. Returns the chosen path, or the old basePath if
         * the chooser is cancelled.
         */
        final String fixMissingFile(ImageHyperlink hLink, File missingFile, File targetFolder, String basePath) throws IOException {
            File targetFile = new File(targetFolder, missingFile.getName());
            FileDialog dialog = new FileDialog(hLink.getShell());
            dialog.setText("Select driver file.");
            dialog.setFilterPath(basePath);
            dialog.setFilterExtensions(new String[] { "*.jar", "*.*" });
            // The missing file normally lies in targetFolder itself, so it is pre-selected only if
            // it has appeared since the dialog opened.
            if (missingFile.exists()) {
                dialog.setFileName(missingFile.getAbsolutePath());
            }
            String res = dialog.open();
            if (res != null) {
                File srcFile = new File(res);
                if (srcFile.isFile()) {
                    // Creates the driver folder if needed; commons-io copyFile overwrites any
                    // existing target, and true keeps the source's last-modified date.
                    targetFile.getParentFile().mkdirs();
                    FileUtils.copyFile(srcFile, targetFile, true);
                }
            } else {
                res = basePath;
            }
            // The link image changes at once, without waiting for the next poll.
            updateHyperLink(hLink, missingFile, targetFolder);
            return res;
        }

        /**
         * The blank image marks a file that is present and the error image a file that is missing,
         * judged only by whether the target is a regular file.
         */
        private void updateHyperLink(ImageHyperlink hLink, File missingFile, File targetFolder) {
            File targetFile = new File(targetFolder, missingFile.getName());
            if (targetFile.isFile()) {
                hLink.setImage(MFImages.get(MFImages.Key.BLANK));
            } else {
                hLink.setImage(WebMLImages.get(WebMLImages.Key.ERROR_STATE));
            }
        }

        /**
         * Must run on the UI thread. It rebuilds the title, icon and both messages from
         * missingFiles, then sets each link's image.
         */
        final void updateDialogContent() {
            getShell().setText("Database Problems");
            StringBuffer topMessage = new StringBuffer();
            StringBuffer bottomMessage = new StringBuffer();
            if (missingFiles.isEmpty()) {
                imageLabel.setImage(getInfoImage());
                // The singular or plural wording follows the number of configured driver names,
                // not how many were missing; with "a.jar,b.jar" the plural is used even if only
                // one was missing.
                String[] driverFileNames = StringUtils.split(dbType.getDriverFileNames(), ",");
                if (driverFileNames != null && driverFileNames.length == 1) {
                    topMessage.append("The missing JDBC driver file has been provided:");
                } else {
                    topMessage.append("All the missing JDBC driver files have been provided:");
                }
                // Reads the OK button's label, so this branch needs the button bar to exist
                // already.
                bottomMessage.append("Press the " + getButton(IDialogConstants.OK_ID).getText() + " button to refresh the database.");
            } else {
                imageLabel.setImage(getErrorImage());
                topMessage.append("Unable to refresh the database. The following JDBC driver ");
                if (missingFiles.size() == 1) {
                    topMessage.append("file is missing:");
                    bottomMessage.append("Please download the latest version of missing driver file from the database vendor Web site, ");
                    bottomMessage.append("rename it with the name specified above, and put it in the folder:\n\n");
                } else {
                    topMessage.append("files are missing:");
                    bottomMessage.append("Please download the latest version of missing driver files from the database vendor Web site, ");
                    bottomMessage.append("rename them with the names specified above, and put them in the folder:\n\n");
                }
                // The folder path is shown so the user can copy files there by hand instead of
                // using the links.
                bottomMessage.append(dir.getAbsolutePath());
            }
            messageLabelTop.setText(topMessage.toString());
            messageLabelBottom.setText(bottomMessage.toString());

            Iterator<File> iterator = missingFilesMap.keySet().iterator();
            while (iterator.hasNext()) {
                File missingFile = iterator.next();
                ImageHyperlink hLink = missingFilesMap.get(missingFile);
                // A link shows the error image while its file is still in the latest list, and the
                // blank image once the file has been provided.
                if (missingFiles.contains(missingFile)) {
                    hLink.setImage(WebMLImages.get(WebMLImages.Key.ERROR_STATE));
                } else {
                    hLink.setImage(MFImages.get(MFImages.Key.BLANK));
                }
                hLink.redraw();
            }
        }

        protected Image getImage() {
            // The superclass uses this for the first icon; updateDialogContent then swaps in the
            // info or error image as needed.
            return getErrorImage();
        }

        public boolean verifyFiles() {
            // Nothing is missing: true is returned without opening the dialog or starting the
            // poller.
            missingFiles = getMissingFiles(dir, dbType);
            if (missingFiles.isEmpty()) {
                return true;
            }
            // The dialog blocks until closed; with CANCEL the refresh is refused no matter which
            // files now exist.
            if (super.open() == Window.CANCEL) {
                updateThread.run = false;
                return false;
            }
            missingFilesMap.clear();
            updateThread.run = false;
            // After OK, the answer comes from the poller's latest result, so files are re-checked
            // at most once every half second.
            return missingFiles.isEmpty();
        }
    }
}
