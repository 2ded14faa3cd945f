/*
 * Runs this plug-in's Ant build file chosen by the task's type, with the deployment folder path as
 * its only property. What gets deleted is defined by that build file.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class DeleteHibernateJavaSourcesJob extends DeploymentJob {

    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
    }

    @Override
    protected void doRun(IProgressMonitor monitor, int consoleId) throws CoreException {
        Map<String, String> antProperties = new HashMap<String, String>();
        antProperties.put(PROP_DEPLOY_FOLDER, getDeploymentFolder().getAbsolutePath());
        runPluginAnt(antProperties, monitor);
    }

}
