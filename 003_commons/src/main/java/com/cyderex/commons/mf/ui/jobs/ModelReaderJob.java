/*
 * Runs model reading work as a user job: subclasses implement perform, and go schedules the job
 * and by default waits for all jobs of this family. A failure other than
 * OperationCanceledException is shown in an exception dialog on the UI thread and logged. The job
 * then reports CANCEL_STATUS, as it also does on cancellation.
 */
package com.cyderex.commons.mf.ui.jobs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public abstract class ModelReaderJob extends Job {

    private static final boolean DEBUG = false;

    public ModelReaderJob(String name) {
        super(name);
        setUser(true);
    }

    protected final IStatus run(IProgressMonitor monitor) {
        try {
            perform(monitor);
        } catch (final Throwable e) {
            if (!(e instanceof OperationCanceledException)) {
                try {
                    Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
                    if (asyncDisplay != null && !asyncDisplay.isDisposed()) {
                        // syncExec blocks this job's thread until the dialog code has run on the
                        // display thread. Errors while opening the dialog are ignored, so the
                        // exception is still logged.
                        asyncDisplay.syncExec(new Runnable() {

                            @Override
                            public void run() {
                                openException(e);
                            }
                        });
                    }
                } catch (Throwable t) {
                }
                logException(e);
            }
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    protected void openException(Throwable e) {
        ExceptionDialog.openException(Workbenches.getActiveShell(),
                "Error", "An exception occurred reading the model", e);
    }

    protected void logException(Throwable e) {
        Logs.logError(e, "Model Reader Problems", MFPlugin.getDefault()
                .getBundle());
    }

    public abstract void perform(IProgressMonitor monitor) throws Throwable;

    /**
     * Every ModelReaderJob belongs to the family ModelReaderJob.class, which lets go join all such
     * jobs, not only this one.
     */
    public final boolean belongsTo(Object family) {
        if (family == ModelReaderJob.class) {
            return true;
        } else {
            return false;
        }
    }

    public final void go() throws InterruptedException {
        go(true, 0);
    }

    /**
     * Waits 100 ms first. When the job manager is suspended, run executes on the calling thread
     * with a null monitor, so perform must accept null. Otherwise the job is scheduled after delay
     * milliseconds and, if enableJoin is set, the caller blocks until every ModelReaderJob has
     * finished.
     */
    public final void go(boolean enableJoin, long delay) throws InterruptedException {
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (Job.getJobManager().isSuspended()) {
            run(null);
        } else {
            schedule(delay);
            if (enableJoin) {
                Job.getJobManager().join(ModelReaderJob.class, null);
            }
        }
    }
}
