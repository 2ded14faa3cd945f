/*
 * Runs runPluginAnt with the deployment folder's absolute path as the only property,
 * "deployment_folder". The task carries no settings of its own, so doSetTask reads nothing.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class JARDescriptorFolderJob extends DeploymentJob {
    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
    }

    @Override
    protected void doRun(IProgressMonitor monitor, int port) throws CoreException {
        Map<String, String> antProperties = new HashMap<String, String>();
        antProperties.put("deployment_folder", getDeploymentFolder().getAbsolutePath());
        runPluginAnt(antProperties, monitor);
    }

}
