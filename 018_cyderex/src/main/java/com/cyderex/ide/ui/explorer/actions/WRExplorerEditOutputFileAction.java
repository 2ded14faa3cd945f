/*
 * Opens one file, named by a '/'-separated path under a project's output directory, in a workbench
 * editor. selectionChanged enables the action only when a WR project can be found from the
 * selection. run finds the project again, checks the output path variables and builds the file
 * path, showing an error dialog if any step fails. It then opens the file through a
 * FileStoreEditorInput. getEditorId picks the editor from the registry's default for the file name
 * and detected content type, then the system in-place editor, then the default text editor.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class WRExplorerEditOutputFileAction extends AbstractWRExplorerOutputAction {

    /**
     * Uses '/' as the separator whatever the platform; run converts it before resolving against
     * the output directory.
     */
    private String relPath;

    public WRExplorerEditOutputFileAction(
        String text,
        ImageDescriptor descr,
        String relPath,
        IWorkbenchSite site) {
        super(site);
        setText(text);
        setToolTipText(text);
        this.relPath = relPath;
        setImageDescriptor(descr);
    }

    public void selectionChanged(IStructuredSelection selection) {
        setEnabled(getWRProject(selection) != null);
    }

    public void run(IStructuredSelection selection) {
        IProject project = getWRProject(selection);
        if (project == null) {
            return;
        }
        // A failed variable check stops the action before any path is built, because the output
        // directory cannot be located reliably.
        if (!checkOutputPathVariables(project, false)) {
            MessageDialog.openError(
                Workbenches.getActiveShell(),
                "Error",
                new StringBuilder("Unable to locate ").append(relPath).append(": one or more variables are not resolved").toString());
            return;
        }
        File outputDir = getOutputDirectory(project);
        // For example, relPath "WEB-INF/web.xml" becomes "WEB-INF\web.xml" on Windows and is
        // resolved under outputDir.
        File file =
            new File(outputDir, StringUtils.replace(relPath, "/", SystemUtils.FILE_SEPARATOR));
        if (!file.exists()) {
            MessageDialog.openError(
                Workbenches.getActiveShell(),
                "Error",
                new StringBuilder("Unable to locate ").append(relPath).toString());
            return;
        }
        // The file lies outside the workspace, so it is wrapped as a local IFileStore and opened
        // through FileStoreEditorInput rather than as an IFile.
        IFileStore fileStore = EFS.getLocalFileSystem().getStore(new Path(file.getAbsolutePath()));
        try {
            IWorkbenchPage page = Workbenches.getActivePage();
            String editorId = getEditorId(fileStore);
            IEditorInput editorInput = new FileStoreEditorInput(fileStore);
            page.openEditor(editorInput, editorId);
        } catch (PartInitException e) {
            ExceptionDialog.openException(
                Workbenches.getActiveShell(),
                "Error",
                new StringBuilder("Unable to open ").append(relPath).toString(),
                e);
        }
    }

    /**
     * Tries three sources in order and takes the first that gives an editor: the registry default
     * for name and content type, then the system in-place editor if one is available for the name,
     * and finally the default text editor, so the result is never null.
     */
    private String getEditorId(IFileStore file) {
        IWorkbench workbench = Workbenches.getActiveWindow().getWorkbench();
        IEditorRegistry editorRegistry = workbench.getEditorRegistry();
        IEditorDescriptor descriptor =
            editorRegistry.getDefaultEditor(file.getName(), getContentType(file));
        if (descriptor == null && editorRegistry.isSystemInPlaceEditorAvailable(file.getName())) {
            descriptor = editorRegistry.findEditor(IEditorRegistry.SYSTEM_INPLACE_EDITOR_ID);
        }
        if (descriptor != null) {
            return descriptor.getId();
        }
        return EditorsUI.DEFAULT_TEXT_EDITOR_ID;
    }

    /**
     * Detects the content type by reading the file's contents as well as its name. Any exception
     * yields null, so a file that cannot be read still gets an editor by name. The stream is
     * closed in finally even when opening failed, since closeQuietly accepts null.
     */
    private IContentType getContentType(IFileStore fileStore) {
        InputStream stream = null;
        try {
            stream = fileStore.openInputStream(EFS.NONE, null);
            return Platform.getContentTypeManager().findContentTypeFor(stream, fileStore.getName());
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }
}
