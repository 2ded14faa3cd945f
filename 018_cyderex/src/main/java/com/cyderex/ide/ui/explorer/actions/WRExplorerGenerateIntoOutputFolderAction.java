/*
 * Copies selected files and folders from a project's WebContent folder into that project's output
 * directory, keeping their paths relative to WebContent. getResources checks the selection: every
 * adaptable element must be a file or folder inside WebContent of one open project, or it returns
 * null and the action is disabled. run checks again, checks the output path variables and then
 * copies inside a workspace runnable, reporting one unit of progress per resource. A failed copy
 * stops the remaining resources and is shown in an exception dialog.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.generator.io.IOHelper;
import com.cyderex.ide.ui.WebMLImages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

public class WRExplorerGenerateIntoOutputFolderAction extends AbstractWRExplorerOutputAction {

    public WRExplorerGenerateIntoOutputFolderAction(IWorkbenchSite site) {
        super(site);
        setText("Copy into Output Folder");
        setToolTipText("Copy into Output Folder");
        setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.PASTE));
    }

    public void selectionChanged(IStructuredSelection selection) {
        // Enabled exactly when the selection passes every rule in getResources.
        setEnabled(getResources(selection) != null);
    }

    public void run(IStructuredSelection selection) {
        final IResource[] resources = getResources(selection);
        if (resources == null || resources.length == 0) {
            return;
        }
        // The action stops only when both checks fail; passing either one is enough to go on.
        if (!checkOutputPathVariables(resources[0].getProject(), true)
            && !checkOutputPathVariables(resources[0].getProject(), false)) {
            MessageDialog.openError(
                Workbenches.getActiveShell(),
                "Error",
                "Unable to generate the resource(s): one or more variables are not resolved");
            return;
        }
        IWorkspaceRunnable operation = new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor) throws CoreException {
                monitor.beginTask("Generating...", resources.length);
                monitor.subTask("");
                // Every resource comes from the same project, which getResources ensures, so the
                // first resource's output directory serves all of them.
                File outputDir = getOutputDirectory(resources[0].getProject());
                for (int i = 0; i < resources.length; i++) {
                    IResource resource = resources[i];
                    if (resource instanceof IFile) {
                        File srcFile = resource.getLocation().toFile();
                        // Files always lie under "WebContent/", so cutting that prefix gives the
                        // path inside the output directory. For example, "WebContent/css/site.css"
                        // becomes "css/site.css" and is copied to outputDir/css/site.css.
                        String relPath =
                            resource.getProjectRelativePath().toString().substring(
                                "WebContent/".length());
                        File destFile =
                            new File(
                                outputDir
                                    + SystemUtils.FILE_SEPARATOR
                                    + StringUtils.replace(
                                        relPath,
                                        "/",
                                        SystemUtils.FILE_SEPARATOR));
                        // Creates missing parent directories of the destination before the copy,
                        // so nested paths can be written into a new output tree.
                        destFile.getParentFile().mkdirs();
                        try {
                            FileUtils.copyFile(srcFile, destFile);
                        } catch (IOException e) {
                            // Wrapping the IOException as a CoreException lets it leave the
                            // runnable. This ends the loop, but files copied before the failure
                            // stay in place.
                            throw new CoreException(
                                new Status(
                                    IStatus.ERROR,
                                    "com.cyderex.ide.ui",
                                    0,
                                    new StringBuilder("Unable to copy the file ").append(
                                        resource.getProjectRelativePath()).toString(),
                                    e));
                        }
                    } else if (resource instanceof IFolder) {
                        File srcDir = resource.getLocation().toFile();
                        String relPath = null;
                        // The WebContent folder itself maps to an empty relative path, so its
                        // contents are copied directly into the output directory root.
                        if (resource.getProjectRelativePath().toString().equals("WebContent")) {
                            relPath = "";
                        } else {
                            relPath =
                                resource.getProjectRelativePath().toString().substring(
                                    "WebContent/".length());
                        }
                        File destDir =
                            new File(
                                outputDir
                                    + SystemUtils.FILE_SEPARATOR
                                    + StringUtils.replace(
                                        relPath,
                                        "/",
                                        SystemUtils.FILE_SEPARATOR));
                        try {
                            // Copies the whole folder tree with IOHelper.CVS_AWARE_FILTER applied
                            // to select what is copied.
                            IOHelper.copyDirectory(
                                srcDir,
                                destDir,
                                IOHelper.CVS_AWARE_FILTER,
                                null);
                        } catch (IOException e) {
                            throw new CoreException(
                                new Status(
                                    IStatus.ERROR,
                                    "com.cyderex.ide.ui",
                                    0,
                                    new StringBuilder("Unable to copy the folder ").append(
                                        resource.getProjectRelativePath()).toString(),
                                    e));
                        }
                    }
                    // One unit per resource, matching the total given to beginTask.
                    monitor.worked(1);
                }
            }
        };
        try {
            // Runs the copy as a single workspace operation. Any CoreException from it, including
            // a wrapped copy failure, ends up in the exception dialog.
            ResourcesPlugin.getWorkspace().run(operation, null, 0, null);
        } catch (CoreException e) {
            ExceptionDialog.openException(
                getShell(),
                "Error",
                "Error generating into the output folder",
                e);
        }
    }

    /**
     * Returns null as soon as any element breaks a rule, so one bad element rejects the whole
     * selection. Elements that are not adaptable are skipped. For example, "WebContent/css" and
     * "WebContent/js/app.js" from the same project give two resources, while adding
     * "src/Main.java" gives null.
     */
    private IResource[] getResources(IStructuredSelection selection) {
        IProject project = null;
        List<IResource> resources = new ArrayList<IResource>(selection.size());
        for (Object element : selection.toArray()) {
            if (element instanceof IAdaptable) {
                IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
                // A null adapter also fails both instanceof tests, so unadaptable elements reject
                // the selection here.
                if (!(resource instanceof IFile) && !(resource instanceof IFolder)) {
                    return null;
                }
                String relPath = resource.getProjectRelativePath().toString();
                // Needs the exact folder "WebContent" or a path below it. The trailing slash in
                // the prefix rejects siblings such as "WebContentOld/x".
                if (relPath.startsWith("WebContent/") || relPath.equals("WebContent")) {
                    if (project == null) {
                        project = resource.getProject();
                        // Whether the project is open is checked once, on the first accepted
                        // resource; every later resource must belong to that same project.
                        if (!isProjectOpen(project)) {
                            return null;
                        }
                    } else if (!project.equals(resource.getProject())) {
                        return null;
                    }
                } else {
                    return null;
                }
                resources.add(resource);
            }
        }
        // An empty list, for example when nothing in the selection was adaptable, is also reported
        // as null, so callers need only check for null.
        if (resources.isEmpty()) {
            return null;
        }
        return resources.toArray(new IResource[0]);
    }
}
