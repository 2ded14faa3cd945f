/*
 * Keeps, per workspace project, a map from model resources to whether MFPlugin reports local
 * changes for them. The first getDefault call builds the cache: it waits for the init jobs, then
 * fills a map for every multi-file web project. reload rebuilds one project's map on demand, and
 * hasLocalChanges only reads the maps, answering false for anything untracked or on error.
 * Failures are logged and swallowed rather than thrown to callers.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.explorer.views.WRExplorerHelper;
import com.cyderex.ide.ui.jobs.WRInitJob;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Cache of the "has local changes" flags of the model resources of multi-file
 * web projects, kept per project.
 */
public class LocalChangesCache {

    // Perf utilities

    private static final boolean ENABLED = true;

    /**
     * Only errors are printed and sent to the plugin log; info and warning output stay off because
     * these flags are compile-time constants.
     */
    private static final boolean LOG_INFO = false;

    private static final boolean LOG_WARNING = false;

    private static final boolean LOG_ERROR = true;

    private static final DateFormat DF = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");

    // Static utilities
    
    private static LocalChangesCache singleton;

    /**
     * Created lazily on first call, so the constructor's workspace scan runs inside whichever
     * caller asks first.
     */
    public static final LocalChangesCache getDefault() {
        if (singleton == null) {
            singleton = new LocalChangesCache();
        }
        return singleton;
    }

    /**
     * Static and keyed by project, so the data is shared through the one instance; each inner map
     * holds only resources found under one project's model entries.
     */
    private static final Map<IProject, Map<IResource, Boolean>> localChangesMap = new HashMap<IProject, Map<IResource, Boolean>>();

    private LocalChangesCache() {
        try {
            // Blocks until every job in the WRInitJob family has finished, so the scan runs only
            // after those jobs end; if the wait fails it is logged and the scan still runs.
            Job.getJobManager().join(WRInitJob.class, null);
        } catch (Throwable ex) {
            logException(ex);
        }
        try {
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot wsRoot = ws.getRoot();
            IProject[] projects = wsRoot.getProjects();
            for (IProject project : projects) {
                if (project != null) {
                    if (WRExplorerHelper.isWebProjectMultiFile(project)) {
                        reload(project);
                    }
                }
            }
        } catch (Throwable ex) {
            logException(ex);
        }
    }

    public final void reload(IProject project) {
        if (ENABLED) {

            try {
                Map<IResource, Boolean> changesMap = localChangesMap.get(project);
                // An existing map is cleared in place rather than replaced, so resources deleted
                // since the last fill drop out while the map object stays the same.
                if (changesMap == null) {

                    changesMap = new HashMap<IResource, Boolean>();
                    localChangesMap.put(project, changesMap);
                } else {
                    changesMap.clear();
                }
                fillChangesMap(project, changesMap);

            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    private static void fillChangesMap(IContainer container, Map<IResource, Boolean> changesMap) {
        if (ENABLED) {
            if (container == null || changesMap == null) {
                return;
            }
            try {
                IResource[] members = null;
                if (container instanceof IProject) {
                    // At project level only the Model.wr file and the Model folder are scanned;
                    // below that, every member of each folder is visited recursively and stored
                    // with its own flag.
                    members = new IResource[] { container.findMember("Model.wr"), container.findMember("Model") };
                } else {
                    members = container.members();
                }
                for (IResource res : members) {
                    boolean b = MFPlugin.hasLocalChanges(res);
                    changesMap.put(res, b);
                    if (res instanceof IContainer) {
                        fillChangesMap((IContainer) res, changesMap);
                    }
                }
            } catch (Throwable ex) {
                logException(ex);
            }
            return;
        }
    }

    /**
     * Wraps the lookup so that any throwable becomes a false answer.
     */
    public boolean hasLocalChanges(IResource resource) {
        if (ENABLED) {
            boolean b = false;
            try {
                b = doHasLocalChanges(resource);
            } catch (Throwable ex) {
                logException(ex);
            }
            return b;
        }
        return false;
    }

    private boolean doHasLocalChanges(IResource resource) {
        if (ENABLED) {
            try {
                if (resource == null) {
                    return false;
                }
                IProject project = resource.getProject();
                if (project == null) {
                    return false;
                }
                Map<IResource, Boolean> changesMap = localChangesMap.get(project);
                if (changesMap == null) {
                    return false;
                }
                Boolean b = changesMap.get(resource);
                // A resource not filled in, such as one created after the last reload, reads as
                // false until the project is reloaded.
                if (b == null) {
                    return false; // not.tracked.yet
                }
                return (b || false);
            } catch (Throwable ex) {
                logException(ex);
                return false;
            }
        }
        return false;
    }

    // Log & exception utilities

    private static final String getPreLog() {
        // Log prefix made of the simple class name and the current local time in the DF pattern.
        return new StringBuilder(LocalChangesCache.class.getSimpleName()).append(" ").append(DF.format(new Date())).toString();
    }

    private static final void logInfo(String message) {
        if (LOG_INFO) {
            System.out.println(getPreLog() + " INFO : " + message);
        }
    }

    private static final void logWarning(String message) {
        if (LOG_WARNING) {
            System.err.println(getPreLog() + " WARNING: " + message);
            WRUIStartupPlugin.logInfo(message, "com.cyderex.ide.ui");
        }
    }

    private static final void logException(Throwable exception) {
        if (LOG_ERROR) {
            System.err.println(getPreLog() + " ERROR: " + "\n" + ExceptionUtils.getFullStackTrace(exception));
            WRUIStartupPlugin.logException(exception, "com.cyderex.ide.ui");
        }
    }

}
