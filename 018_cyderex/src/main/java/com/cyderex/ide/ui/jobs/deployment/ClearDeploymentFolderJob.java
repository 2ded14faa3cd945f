/*
 * Runs this plug-in's Ant build file chosen by the task's type, passing the deployment folder path
 * as its only property. doSetTask takes nothing from the task.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Job used to clear the deployment folder.
 */
public class ClearDeploymentFolderJob extends DeploymentJob {

    @Override
    protected void doSetTask(IDeploymentTask task)throws CoreException {
    }
    
    /**
     *
     * Implementation of a {@link ClearDeploymentFolderJob}.
     */
    @Override
    protected void doRun(IProgressMonitor monitor, int consoleId) throws CoreException {
    	Map<String, String> antProperties = new HashMap<String, String>();
    	// If no folder was stored, it is derived here from deploy_loc and the project name.
    	antProperties.put(PROP_DEPLOY_FOLDER, getDeploymentFolder().getAbsolutePath());
    	runPluginAnt(antProperties, monitor);
    }

}
