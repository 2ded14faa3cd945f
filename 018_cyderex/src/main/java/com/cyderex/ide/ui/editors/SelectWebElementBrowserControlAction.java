/*
 * Handles the "SelectWebElement" browser request by opening a project's Model.wr in the web
 * project editor and selecting the element named by an id and an optional xpath. The project is
 * found by matching the deploy path parameter against the .deployPath marker that projects of the
 * required nature keep under .Temp~. The editor work runs synchronously on the display thread, and
 * its result comes back through a one-element array. Expected failures return a false result with
 * a message; a throw inside the jump is logged and leaves the result null.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Throwables;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.AbstractBrowserControlAction;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.IBrowserControlAction;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper.IBrowserControlActionResult;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.core.WebModelHelper;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class SelectWebElementBrowserControlAction extends
AbstractBrowserControlAction {

    /**
     * Name of the deploy path marker that findProject reads from each project's .Temp~ folder.
     */
    public static final String DEPLOYPATH_FILENAME = ".deployPath"; //$NON-NLS-1$
    
    /**
     * The only instance, since the constructor is private.
     */
    public static final IBrowserControlAction INSTANCE;

    static {
        INSTANCE = new SelectWebElementBrowserControlAction();
    }

    private SelectWebElementBrowserControlAction() {
        super("SelectWebElement"); //$NON-NLS-1$
    }

    public IBrowserControlActionResult execute(Map<String, String> params) {
        IBrowserControlActionResult result;

        // The project parameter is a deploy path suffix, id is the XML id of the target element,
        // and xpath is an optional path relative to it.
        String deployPath = params.get("project");
        String xmlId = params.get("id");
        String xpath = params.get("xpath");

        /*
         * Find the project
         */
        IProject project = findProject(deployPath);
        if (project == null) {
            return BrowserControlActionResultHelper.getBrowserControlActionResult(
                    "Project not found by deploy path " + deployPath, false);
        }

        IFile modelFile = project.getFile("Model.wr");
        if (modelFile == null || !modelFile.isAccessible()) {
            return BrowserControlActionResultHelper.getBrowserControlActionResult(
                    project.getName() + "/" + "Model.wr" + " not found", false);
        }

        // Example: id "p1" with xpath "Unit[2]" gives id('p1')/Unit[2]; without an xpath only
        // id('p1') is used.
        final String fullXPath = "id('" + xmlId + "')"
                + (xpath != null ? ('/' + xpath) : "");

        // Falls back to the default display when this runs off the UI thread, so that syncExec can
        // run the editor work on it.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }

        final IFile modelFIle = modelFile;
        // The one-element array lets the anonymous Runnable hand its result back, because captured
        // locals must be final.
        final IBrowserControlActionResult[] results = new IBrowserControlActionResult[1];
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    results[0] = jump(modelFIle, fullXPath);
                } catch (Throwable th) {
                    MFUIDebug.BROWSER_INTEGRATION.debug(
                            Throwables.getStackTraceAsString(th), new Object[0]);
                    WRUIStartupPlugin.logException(th,
                            "com.cyderex.ide.ui");
                } finally {
                    // Logs the target and the result in every case, including after a throw, when
                    // the result is still null.
                    MFUIDebug.BROWSER_INTEGRATION.debug(
                            "Jump on %s %s\n%s", new Object[] { modelFIle, fullXPath,
                            results[0] });
                }
            }
        });
        result = results[0];

        return result;
    }

    private static final IBrowserControlActionResult jump(IFile file,
            String graphEditorSelectionXPath) throws Exception {
        String editorId = WebProjectEditor.class.getName();
        MFMultiEditor multiEditor = MFMultiEditor.openMultiEditor(file,
                editorId);
        // A null editor ends the jump with a failure result naming the file location.
        if (multiEditor == null) {
            return BrowserControlActionResultHelper.getBrowserControlActionResult(
                    "Cannot open " + (file != null ? file.getLocation() : null),
                    false);
        }
        IMFRootElement rootElement = multiEditor.getInputModel();
        IMFElement element = null;
        if (!StringUtils.isBlank(graphEditorSelectionXPath)) {
            element = rootElement.selectSingleElement(graphEditorSelectionXPath);
        }
        // The element must lie under a top-level web view, whose path becomes the graph editor
        // path.
        IMFElement webView = WebModelHelper.getTopLevelWebView(element);
        if (element == null || webView == null) {
            return BrowserControlActionResultHelper.getBrowserControlActionResult("Element not found by xpath "
                    + graphEditorSelectionXPath, false);
        }
        String graphEditorPath = webView.getXPath();
        // The nearest content, operation or hybrid module that is or encloses the element becomes
        // the graph editor input; if there is none, the web view itself does.
        IMFElement genericModule = element.selectSingleElement("ancestor-or-self::" +
                "*[" +
                "self::ContentModule or " +
                "self::OperationModule or " +
                "self::HybridModule" +
                "]");
        String graphEditorInputPath = genericModule != null ? genericModule.getXPath()
                : graphEditorPath;
        String elementXPath = element.getXPath();
        MFMultiEditor openedMultiEditor = MFMultiEditor.gotoOpeningEditor(file,
                editorId, elementXPath, graphEditorPath, graphEditorInputPath,
                true);
        // If the editor that answers the navigation is not the one just opened, the jump is
        // treated as failed by throwing.
        if (multiEditor != openedMultiEditor) {
            throw new Exception("Wrong editor");
        }
        // Minimizing and then restoring the active shell before forceActive brings the workbench
        // window to the front.
        Shell shell = Workbenches.getActiveShell();
        shell.setMinimized(true);
        shell.setMinimized(false);
        shell.forceActive();
        return BrowserControlActionResultHelper.getBrowserControlActionResult(
                "OK",
                "Jump done:"
                        + "\nmodelFile=" + file
                        + "\n" + "editorId=" + editorId
                        + "\n" + "elementXPath=" + elementXPath
                        + "\n" + "graphEditorPath=" + graphEditorPath
                        + "\n" + "graphEditorInputPath=" + graphEditorInputPath
                        + "\n",
                true);
    }

    private static final IProject findProject(String deployPath) {
        // A blank deploy path finds nothing.
        if (StringUtils.isBlank(deployPath)) {
            return null;
        }

        try {
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
                    .getProjects();

            if (projects != null && projects.length > 0) {

                for (IProject project : projects) {
                    try {

                        // Only projects with this nature are candidates; an error on one project
                        // is swallowed so the search goes on to the next.
                        if (project.hasNature("com.cyderex.ide.wrprojectnature")) {

                            IFile deployPathFile = project
                                    .getFile(".Temp~/"
                                            + DEPLOYPATH_FILENAME);
                            if (deployPathFile != null
                                    && deployPathFile.isAccessible()) {
                                String projectDeployPath = null;
                                InputStream in = null;
                                try {
                                    in = deployPathFile.getContents();
                                    // The marker is read whole in its own charset, and the stream
                                    // is closed quietly even when reading fails.
                                    projectDeployPath = IOUtils
                                            .toString(in,
                                                    deployPathFile.getCharset());
                                } finally {
                                    IOUtils.closeQuietly(in);
                                }

                                // Matches by suffix after a slash: deployPath "shop" matches
                                // marker content "/srv/apps/shop" but not "/srv/apps/myshop". The
                                // first matching project in workspace order wins.
                                if (projectDeployPath != null
                                        && projectDeployPath.trim().endsWith(
                                                '/' + deployPath)) {
                                    return deployPathFile.getProject();
                                }
                            }

                        }
                    } catch (Throwable th) {
                    }
                }
            }
        } catch (Throwable th) {
        }

        // No match, or any workspace failure, returns null, which execute reports as project not
        // found.
        return null;
    }

}
