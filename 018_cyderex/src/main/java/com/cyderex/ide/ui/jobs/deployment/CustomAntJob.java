/*
 * Runs a user-chosen Ant build file from the project folder. It is fed Ant's preference properties
 * plus the deployment, web-app and project values, and a later source replaces an earlier one with
 * the same name.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.ant.core.Property;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Executes a custom Apache Ant build file taken from the WR project.
 */
public class CustomAntJob extends DeploymentJob {

    private String path;
    
    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
        // The path comes from the task's @buildFile attribute and is resolved against the project
        // folder when the job runs.
        path = task.valueOf("@buildFile");
    }
    
    /**
     *
     * Implementation of a {@link CustomAntJob}.
     */
    @Override
    protected void doRun(IProgressMonitor monitor,  int consoleId) throws CoreException {
        Map<String, String> antProperties = new HashMap<String, String>();
        // Preferences
        for (Object obj : AntCorePlugin.getPlugin().getPreferences().getDefaultProperties()) {
            if (obj instanceof Property) {
                Property prop = (Property)obj;
                antProperties.put(prop.getName(), prop.getValue());
            }
        }
        // Custom properties
        for (Object obj : AntCorePlugin.getPlugin().getPreferences().getCustomProperties()) {
            if (obj instanceof Property) {
                Property prop = (Property)obj;
                antProperties.put(prop.getName(), prop.getValue());
            }
        }
        // WR variables
        antProperties.put(PROP_DEPLOY_FOLDER, getDeploymentFolder().getAbsolutePath());
        antProperties.put(PROP_LOCAL_WEB_APP_FOLDER, getLocalWebAppFolder().getAbsolutePath());
        // The properties map must hold the project folder as a File and the project name as a
        // String, or these casts fail.
        antProperties.put(PROP_PROJECT_FOLDER, ((File)getProperties().get(PROP_PROJECT_FOLDER)).getAbsolutePath());
        antProperties.put(PROP_PROJECT_NAME, (String)getProperties().get(PROP_PROJECT_NAME));
        runWorkspaceAnt(path, antProperties, monitor);
    }

}
