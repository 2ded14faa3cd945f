/*
 * Reads nothing from its task and, when run, only prints the job name to standard output. It has
 * no entry in the factory's task-type table.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ReplaceWithDeploymentConfigurationJob extends DeploymentJob {
    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
    }

    @Override
    protected void doRun(IProgressMonitor monitor, int port) throws CoreException {
        System.out.println(getName());
    }

}
