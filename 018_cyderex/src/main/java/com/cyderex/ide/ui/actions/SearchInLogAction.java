/*
 * Shows the log view for the selected element's web project and highlights the lines that mention
 * the element's id. Only a single selected link, unit or top-level page qualifies. The log file is
 * RTX.log in the project's log folder.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WRLogTableViewer;
import com.cyderex.ide.ui.views.WRLogView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public final class SearchInLogAction extends LazySelectionAction {

    private final String logFileName;

    public SearchInLogAction(IWorkbenchPart part) {
        super(part);
        setText("Search in log");
        logFileName = "RTX.log";
    }

    private IMFElement getAvailableSelectedElement() {
        List<IMFElement> elements = SelectionHelper.getModelElements(getSelection(), true);
        // Exactly one selected element is needed; an empty or multiple selection returns null.
        if (elements == null || elements.size() != 1) {
            return null;
        }
        IMFElement element = elements.get(0);
        if (element instanceof IGenericLink || element instanceof IUnit) {
            return element;
        }
        if (element instanceof IPage && ((IPage) element).isTopLevelPage()) {
            return element;
        }
        return null;
    }

    /**
     * Any error while checking the selection is logged and leaves the action disabled instead of
     * reaching the framework.
     */
    protected boolean calculateEnabled() {
        try {
            return getAvailableSelectedElement() != null;
        } catch (Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
        return false;
    }

    public void run() {
        try {
            // A null display makes BusyIndicator use the current thread's display; errors from the
            // search are logged, not thrown.
            BusyIndicator.showWhile(null, new Runnable() {

                public void run() {
                    _run();
                }
            });
        } catch (Throwable exception) {
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }

    }

    protected void _run() {
        IMFElement element = getAvailableSelectedElement();
        if (element == null) {
            return;
        }
        File logFile = getLogFile(element);
        if (logFile == null || !logFile.isFile()) {
            MessageDialog.openWarning(Workbenches.getActiveShell(), "Warning", "Not available " + logFileName + " file");
            return;
        }
        WRLogView logView = null;
        try {
            IWorkbenchPage workbenchPage = Workbenches.getActivePage();
            logView = (WRLogView) workbenchPage.showView(WRLogView.VIEW_ID);
        } catch (PartInitException e) {
            throw new RuntimeException(e);
        }
        // The view is reloaded only when it shows a different file, or none.
        boolean fileChanging = !logFile.equals(logView.getOpenedFile());
        if (fileChanging) {
            // The view is emptied before syncing is turned off and the filters are reset, and the
            // new file is loaded only after that.
            logView.loadLogFile(null);
        }
        logView.disableSyncLogFile();
        WRLogTableViewer logTableViewer = logView.activeLogTableViewer();
        logTableViewer.resetFilters();
        if (fileChanging) {
            logView.loadLogFile(logFile);
        }
        // This is a regular expression: for final id "u7" it is \[u7[.\]], which matches "[u7." or
        // "[u7]" but not "[u70", so longer ids that merely start the same way are skipped.
        String text = "\\[" + element.getFinalId() + "[.\\]]";
        logTableViewer.find(text, Collections.singleton(WRLogTableViewer.LogColumn.MODEL), Boolean.TRUE);
        logTableViewer.repaint();
    }

    private File getLogFile(IMFElement element) {
        // The cast assumes the element's root is a web project; a null folder set or a blank log
        // folder gives null, which the caller reports as a missing file.
        IWebProject webProject = (IWebProject) element.getRootElement();
        WRLogView.WebInfoFolders webInfoFolders = WRLogView.getWebInfoFolders(webProject);
        if (webInfoFolders == null) {
            return null;
        }
        String logDir = webInfoFolders.getLogDir();
        if (StringUtils.isBlank(logDir)) {
            return null;
        }
        return new File(logDir, logFileName);
    }
}
