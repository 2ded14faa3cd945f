/*
 * Static helpers shared by the explorer views: finding the ids of contributed explorer views,
 * refreshing resources both on disk and in open viewers, offering to delete projects whose
 * location is gone, and computing the projects that belong to no working set. refresh moves onto
 * the UI thread and calls doRefresh. doRefresh collects the viewers of the requested view parts
 * and then runs one workspace operation under a combined refresh rule. That operation checks
 * project locations when the root is refreshed, refreshes the resources and finally refreshes each
 * collected viewer.
 */
package com.cyderex.commons.mf.ui.explorer.views;

import com.google.common.base.Joiner;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIDebug;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.views.navigator.IResourceNavigator;

/**
 * The Class MFExplorerHelper.
 */
public class MFExplorerHelper {

    /**
     * Gets explorer ids from registered plugins.
     *
     * @return the explorer view ids
     */
    public static final String[] findMFExplorerIds() {
        List<String> ids = new ArrayList<>();
        for (IConfigurationElement element : MFPlugin
            .getMFContributorsByName(
                "org.eclipse.ui.views", "view")) {
            // defaultString turns a missing attribute into an empty string, so a view with no
            // class is skipped and one with no id contributes an empty id.
            String id = StringUtils.defaultString(element.getAttribute("id"));
            String clazz = StringUtils.defaultString(element.getAttribute("class"));
            // Only views in a com.cyderex package whose class name ends with ExplorerView are
            // collected.
            if (clazz.startsWith("com.cyderex") && clazz.endsWith("ExplorerView")) {
                /**
                 * Every Explorer View should have a class with package com.cyderex.... and name ...ExplorerView
                 */
                ids.add(id);
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Sync refresh of the specified resources in the specified Explorer View Parts.
     *
     * @param resources the resources
     * @param useShell the use shell
     * @param viewPartIds the view part ids
     */
    public static void refresh(final IResource[] resources,
        final boolean useShell,
        final String[] viewPartIds) {
        if (resources == null || resources.length < 0) {
            return;
        }
        // A one-element array holds the caller text because the anonymous Runnable below can only
        // capture effectively final locals, and the value is set only when debugging is on.
        final String[] caller = { "" };
        if (MFUIDebug.BUG_3944.isEnabled()) {
            // Index 0 of the stack trace is refresh itself, 1 its caller and 2 the caller's
            // caller, so the debug prefix reads "outer => caller => ".
            StackTraceElement[] exElements = new Exception().getStackTrace();
            caller[0] = exElements[2] + " => " + exElements[1] + " => ";
        }
        // syncExec runs the refresh on the UI thread and blocks the calling thread until it ends;
        // any Throwable is logged and never reaches the caller.
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run() {
                try {
                    if (MFUIDebug.BUG_3944.isEnabled()) {
                        MFUIDebug.BUG_3944.debug(
                            caller[0]
                            +MFExplorerHelper.class.getSimpleName()+".refresh parts %s the following resources:\n%s",
                            Joiner.on(", ").join(viewPartIds),
                            Joiner.on("\n").join(resources));
                    }
                    doRefresh(resources, useShell, viewPartIds);
                } catch (Throwable e) {
                    Logs.logError(e,
                        MFUIPlugin.getDefault().getBundle());
                }
            }
        });
    }

    /**
     * Method called in a UI context: it try to refresh specified resources in a specified views.
     *
     * @param resources the resources
     * @param useShell the use shell
     * @param viewPartIds the view part ids
     */
    private static void doRefresh(final IResource[] resources,
        final boolean useShell,
        final String[] viewPartIds) {
        // Without useShell the shell stays null, and checkLocationDeleted then deletes projects
        // with a vanished location without asking.
        final Shell shell = useShell ? Workbenches.getActiveShell() : null;
        IWorkbenchPage page = Workbenches.getActivePage();
        final List<Viewer> viewers = new ArrayList<>();
        if (viewPartIds != null) {
            // When view ids are given but no page is active, nothing is refreshed at all, not even
            // the resources; with a null id array the resources are still refreshed but no viewer
            // is.
            if (page == null) {
                return;
            }
            for (String viewPartId : viewPartIds) {
                IViewPart viewPart = null;
                try {
                    // A lookup failure is treated the same as an absent view.
                    viewPart = page.findView(viewPartId);
                } catch (Throwable e) {
                    /* no view: ignored */
                }
                if (viewPart != null) {
                    Viewer viewer;
                    viewer = null;
                    // The viewer is sought first as the part's ISelectionProvider adapter, then
                    // through the MFExplorerView, CommonNavigator and IResourceNavigator
                    // accessors; the first non-null one wins, and parts yielding none are skipped.
                    Object adapter = (Viewer) viewPart
                        .getAdapter(ISelectionProvider.class);
                    if (adapter == null && viewPart instanceof MFExplorerView) {
                        adapter = ((MFExplorerView) viewPart).getViewer();
                    }
                    if (adapter == null
                        && viewPart instanceof CommonNavigator) {
                        adapter = ((CommonNavigator) viewPart).getCommonViewer();
                    }
                    if (adapter == null
                        && viewPart instanceof IResourceNavigator) {
                        adapter = ((IResourceNavigator) viewPart).getViewer();
                    }
                    if (adapter != null) {
                        viewers.add((Viewer) adapter);
                    }
                }
            }
        }
        IWorkspaceRunnable operation = new IWorkspaceRunnable() {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException {

                monitor.beginTask("Refreshing...", 2 * resources.length);
                monitor.subTask("");
                for (int r = 0; r < resources.length; r++) {
                    final IResource resource = resources[r];
                    // When the workspace root is in the list, each of its projects is checked
                    // first, so projects whose location vanished can be removed before
                    // refreshLocal runs.
                    if (resource.getType() == IResource.ROOT) {
                        IProject[] projects = ((IWorkspaceRoot) resource).getProjects();
                        for (int p = 0; p < projects.length; p++) {
                            checkLocationDeleted(projects[p], shell);
                        }
                    }
                    try {
                        if (MFUIDebug.BUG_3944.isEnabled()) {
                            MFUIDebug.BUG_3944.debug("%s > refreshLocal", resource);
                        }
                        // Refresh goes to full depth; a failing resource is skipped so the
                        // remaining resources and the viewers are still refreshed.
                        resource.refreshLocal(IResource.DEPTH_INFINITE,
                            new SubProgressMonitor(monitor, 1));
                    } catch (Throwable e) {
                        /* refresh failures are ignored */
                    }
                }
                // Viewers are refreshed only after every refreshLocal call has finished, and
                // viewers whose control is null or disposed are skipped.
                for (final Viewer viewer : viewers) {
                    Control ctrl = viewer.getControl();
                    if (ctrl != null && !ctrl.isDisposed()) {
                        Display display = ctrl.getDisplay();
                        // Explorer viewers get a refresh of each resource's project instead of the
                        // whole tree, so two resources in one project refresh that project twice;
                        // every other viewer gets one full refresh.
                        if (MFExplorerView.belongToMFExplorerView(viewer) && viewer instanceof StructuredViewer) {
                            final StructuredViewer structuredViewer = (StructuredViewer) viewer;
                            for (final IResource res : resources) {
                                // When called from the display's own thread, as it is through
                                // refresh, syncExec runs the Runnable immediately.
                                display.syncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            /* refresh the whole project containing the resource */
                                            structuredViewer.refresh(res.getProject());
                                        } catch (Throwable e) {
                                            Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                                        }
                                    }
                                });

                            }
                        } else {
                            display.syncExec(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        viewer.refresh();
                                    } catch (Throwable e) {
                                        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
                                    }
                                }
                            });
                        }

                    }
                }
            }
        };
        // The rule joins the refresh rules of all resources; MultiRule.combine returns the other
        // rule when one is null, so the first pass just takes the first resource's rule.
        IResourceRuleFactory factory = ResourcesPlugin.getWorkspace().getRuleFactory();
        ISchedulingRule rule = null;
        for (int r = 0; r < resources.length; r++) {
            rule = MultiRule.combine(rule, factory.refreshRule(resources[r]));
        }
        try {
            // Runs the operation in the current thread while holding the combined rule, with no
            // flags and no monitor; a failing run is dropped silently.
            ResourcesPlugin.getWorkspace().run(operation, rule, 0, null);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (CoreException e) {
            // ignore
        }
    }

    /**
     * Check location deleted.
     *
     * @param resource the resource
     * @param shell the shell
     * @throws CoreException the core exception
     */
    static void checkLocationDeleted(IProject resource, Shell shell) throws CoreException {
        // Projects missing from the workspace or having no location URI are left alone.
        if (!resource.exists()) {
            return;
        }
        URI location = resource.getLocationURI();
        if (location == null) {
            return;
        }
        IFileStore store = EFS.getStore(location);
        // The location is resolved through EFS, so any file-system scheme is checked; deletion is
        // offered only when the store reports that the location no longer exists.
        if (!store.fetchInfo().exists()) {
            final String message = new StringBuilder("The location for project ")
                .append(resource.getName())
                .append(" has been deleted.\n Delete ")
                .append(resource.getName())
                .append(" from the workspace?").toString();
            // The answer starts as true, so without a shell the project is deleted with no dialog;
            // with a shell the user's answer decides.
            final boolean[] result = new boolean[] { true };
            if (shell != null) {
                // The question dialog is opened synchronously on the shell's display thread, and
                // its answer is read after it closes.
                shell.getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        result[0] = MessageDialog.openQuestion(
                            shell,
                            "Project location has been deleted",
                            message);
                    }
                });
            }
            if (result[0]) {
                // Both deleteContent and force are set, and the null monitor means no progress is
                // reported.
                resource.delete(true, true, null);
            }
        }
    }

    /**
     * The node that groups the projects in no working set.
     *
     * @return the shared other-projects node
     */
    public static final OtherWorkingSetGroupNode getOthersGroup() {
        return OtherWorkingSetGroupNode.INSTANCE;
    }

    /**
     * Gets the other projects.
     *
     * @return the other projects
     */
    public static final Set<IProject> getOtherProjects() {
        // First gathers every project that some working-set element adapts to; null elements and
        // elements that adapt to no project are ignored.
        Set<IProject> groupedProjects = new HashSet<>();
        for (IWorkingSet set : PlatformUI.getWorkbench()
            .getWorkingSetManager()
            .getWorkingSets()) {
            for (IAdaptable element : set.getElements()) {
                if (element != null) {
                    IProject project = element.getAdapter(IProject.class);
                    if (project != null) {
                        groupedProjects.add(project);
                    }
                }
            }
        }
        Set<IProject> projects = new HashSet<>();
        // Then keeps the workspace projects outside that set, so with projects A, B and C and one
        // working set holding only A, the result is {B, C}.
        for (IProject project : ResourcesPlugin.getWorkspace()
            .getRoot()
            .getProjects()) {
            if (!groupedProjects.contains(project)) {
                projects.add(project);
            }
        }
        return projects;
    }
}
