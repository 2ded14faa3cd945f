/*
 * Builds a package of the deployment folder by calling runPluginAnt with the folder path and the
 * target file name, plus "delete_deployment_folder" when the task asks for it.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.model.IDeploymentTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class WARJob extends DeploymentJob {
    private String fileName;
    private boolean deleteDeploymentFolder;

    @Override
    protected void doSetTask(IDeploymentTask task) throws CoreException {
        // Only the exact string "true" turns on deletion. Any other value, or no attribute at all,
        // leaves it off.
        fileName = task.valueOf("@fileName");
        deleteDeploymentFolder = "true".equals(task.valueOf("@deleteDeploymentFolder"));
    }

    @Override
    protected void doRun(IProgressMonitor monitor, int port) throws CoreException {
        String projectName = (String) getProperties().get("project_name");
        // Example: "${project_name}.war" with project "shop" becomes "shop.war". The result is
        // stored back into fileName, so a later run finds no placeholder left.
        fileName = StringUtils.replace(fileName, "${project_name}", projectName);
        Map<String, String> antProperties = new HashMap<String, String>();
        antProperties.put("deployment_folder", getDeploymentFolder().getAbsolutePath());
        antProperties.put("file_name", fileName);
        if (deleteDeploymentFolder) {
            antProperties.put("delete_deployment_folder", "true");
        }
        runPluginAnt(antProperties, monitor);
    }

}
