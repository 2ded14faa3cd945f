/*
 * Checks both folders, then runs this plug-in's Ant build file for the task type with their
 * absolute paths as properties.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Copies the local Web Application to the specified deployment folder.
 */
public class CopyLocalWebAppJob extends DeploymentJob {

    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
    }

    /**
     *
     * Implementation of a {@link CopyLocalWebAppJob}.
     */
    @Override
    protected void doRun(IProgressMonitor monitor, int consoleId) throws CoreException {
        // The stored folder is used, or else one built from the output path property.
        File localWebAppFolder = getLocalWebAppFolder();
        // The local folder must already exist as a directory. fail throws, so nothing after it
        // runs.
        if (!localWebAppFolder.exists() || !localWebAppFolder.isDirectory()) {
            fail("Invalid local Web application folder: "+localWebAppFolder.getAbsolutePath(), null);
        }
        File deploymentFolder = getDeploymentFolder();
        // A missing deployment folder is accepted; only an existing path that is not a directory
        // is rejected.
        if (deploymentFolder.exists() && !deploymentFolder.isDirectory()) {
            fail("Invalid deployment folder: "+deploymentFolder.getAbsolutePath(), null);
        }
        Map<String, String> antProperties = new HashMap<String, String>();
        antProperties.put(PROP_LOCAL_WEB_APP_FOLDER, localWebAppFolder.getAbsolutePath());
        antProperties.put(PROP_DEPLOY_FOLDER, deploymentFolder.getAbsolutePath());
        runPluginAnt(antProperties, monitor);
    }

}
