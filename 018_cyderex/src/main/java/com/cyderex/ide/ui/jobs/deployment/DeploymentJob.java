/*
 * Base for jobs that each run one deployment-plan task through Ant. setTask reads the task's type,
 * names the job after it and passes the task to the subclass; runExternal then times doRun and
 * maps its outcome to a status. Lazy getters read folders and the console logger from the
 * properties map; when a value is absent, they derive it and store it so later calls reuse it. Ant
 * runs through AntRunner, while a socket event server started for each run forwards received
 * messages to the console logger.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.commons.mf.jobs.ExternalJob;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.net.EventSocketServer;
import com.cyderex.commons.net.JobCanceledException;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.console.EclipseConsoleLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.BuildException;
import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Base class for Deployment Jobs.
 */
public abstract class DeploymentJob extends ExternalJob {
    
    /**
     * Property used to specify the console logger.
     */
    public static final String PROP_CONSOLE_LOGGER = "console_logger";
    
    /**
     * Property used to specify the deployment folder.
     */
    public static final String PROP_DEPLOY_FOLDER = "deployment_folder";

    /**
     * Property used to specify the local Web Application folder.
     */
    public static final String PROP_LOCAL_WEB_APP_FOLDER = "local_web_app_folder";

    /**
     * Property used to specify the output folder.
     */
    public static final String PROP_OUTPUT_PATH = "output_path";

    /**
     * Property used to specify the WR project name.
     */
    public static final String PROP_PROJECT_NAME = "project_name";
    
    /**
     * Property used to specify the WR project location.
     */
    public static final String PROP_PROJECT_FOLDER = "project_folder";
    
    /**
     * Current {@link DeploymentTaskType}.
     */
    protected DeploymentTaskType taskType;
    
    /**
     * Off by default; when set, a successful run reports its elapsed time.
     */
    private boolean showGenerationTimeMessage = false;

    /**
     * @see ExternalJob
     */
    public DeploymentJob() {
        // The empty name is replaced by the task type id in setTask.
        super("");
    }
    
    /**
     * Set if the message about generation time should be shown. Defaut is false
     * @param showGenerationTimeMessage
     */
    public void setShowGenerationTimeMessage(boolean showGenerationTimeMessage) {
		this.showGenerationTimeMessage = showGenerationTimeMessage;
	}
    
    /**
     * Sets the current {@link IDeploymentTask}.
     */
    public final void setTask(IDeploymentTask task) throws CoreException {
        // setTask must be called before the job runs, since fail and runPluginAnt read
        // taskType.id. The type is set and the job named before doSetTask sees the task.
        taskType = DeploymentTaskType.getType(task.valueOf("@type"));
        setName(taskType.id);
        doSetTask(task);
    }

    /**
     * Sets the current {@link IDeploymentTask}.
     */
    protected abstract void doSetTask(IDeploymentTask task) throws CoreException;
    
    /**
     * @see ExternalJob#runExternal(IProgressMonitor, int)
     */
    @Override
    protected final IStatus runExternal(IProgressMonitor monitor, int consoleId) {
        // A CoreException returns its own status and any other Throwable becomes an ERROR status.
        // A JobCanceledException falls through to the OK return unless the monitor is canceled.
        try {
        	long t = System.currentTimeMillis();
            doRun(monitor, consoleId);
            if (showGenerationTimeMessage) {
            	MFUIPlugin.showTimeMessage(getName(), System.currentTimeMillis() - t);
            }
        } catch (JobCanceledException e) {
        } catch (CoreException e) {
            return e.getStatus();
        } catch (Throwable e) {
            return new Status(
                    IStatus.ERROR, 
                    "com.cyderex.ide.ui", 
                    0,
                    "Unable to execute the deployment plan",
                    e);
        } finally {
            // A return in finally overrides any status above, so a canceled monitor yields CANCEL
            // even when doRun failed with a CoreException.
            boolean canceled = monitor.isCanceled();
            monitor.done();
            if (canceled) {
                return Status.CANCEL_STATUS;
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * @see ExternalJob#runExternal(IProgressMonitor, int)
     */
    protected abstract void doRun(IProgressMonitor monitor, int consoleId) throws CoreException;

    /**
     * Returns the local Web Application folder.
     */
    protected final File getLocalWebAppFolder() throws CoreException {
        // A stored File wins. Otherwise the String under PROP_OUTPUT_PATH becomes the folder and
        // is stored, so later calls return the same File. One of the two keys must be set.
        if (getProperties().get(PROP_LOCAL_WEB_APP_FOLDER) != null) {
            return (File)getProperties().get(PROP_LOCAL_WEB_APP_FOLDER);
        } else {
            String outputPath = (String) getProperties().get(PROP_OUTPUT_PATH);
            File folder = new File(outputPath);
            getProperties().put(PROP_LOCAL_WEB_APP_FOLDER, folder);
            return folder;
        }
    }

    /**
     * Returns the deployment folder.
     */
    protected final File getDeploymentFolder() {
        if (getProperties().get(PROP_DEPLOY_FOLDER) != null) {
            return (File)getProperties().get(PROP_DEPLOY_FOLDER);
        } else {
            // The folder is the deploy_loc variable, a separator and the project name. For
            // example, deploy_loc /srv/deploy and project shop give /srv/deploy/shop on Unix.
            File folder = new File(WRVariablesUtils.getVariables().get("deploy_loc")
            			+SystemUtils.FILE_SEPARATOR
            			+ getProperties().get(PROP_PROJECT_NAME));
            getProperties().put(PROP_DEPLOY_FOLDER, folder);
            return folder;
        }
    }
    
    /**
     * Returns the {@link EclipseConsoleLogger} used to log job results.
     */
    protected final EclipseConsoleLogger getConsoleLogger() {
        if (getProperties().get(PROP_CONSOLE_LOGGER) != null) {
            return (EclipseConsoleLogger)getProperties().get(PROP_CONSOLE_LOGGER);
        } else {
            // One logger is created on first use and stored, so every Ant run on these properties
            // writes to the same console.
            EclipseConsoleLogger consoleLogger = new EclipseConsoleLogger("Execute Deployment Plan");
            getProperties().put(PROP_CONSOLE_LOGGER, consoleLogger);
            return consoleLogger;
        }
    }
    
    /**
     * Throws a new exception to abort the job with the given message.
     */
    protected final void fail(String message, Throwable exception) throws CoreException {
        // The task type id prefixes the message, so a type "Copy" failing with "bad path" reports
        // "Copy: bad path".
        throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.ui", 0,
                taskType.id+": "+message, exception));
    }

    /**
     * Runs the WR workspace Ant build file located at the given relative path, 
     * relative to the WR project.
     * @param path
     * @param antProperties
     * @param monitor
     * @throws CoreException
     */
    protected final void runWorkspaceAnt(String path, Map<String, String> antProperties, IProgressMonitor monitor)
    		throws CoreException {
        // The path is resolved against the File under PROP_PROJECT_FOLDER and must name an
        // existing regular file.
        File antBuildFile = new File((File)getProperties().get(PROP_PROJECT_FOLDER), path);
        if (antBuildFile.exists() && antBuildFile.isFile()) {
            runAnt(antBuildFile, antProperties, monitor);
        } else {
        	fail("Ant build file not found: "+path, null);
        }
    }
    
    /**
     * Runs the plug-in resource Ant build file related to the current task.
     */
    protected final void runPluginAnt(Map<String, String> antProperties, IProgressMonitor monitor)
            throws CoreException {
        // Spaces are stripped from the type id to name the file, so an id "Copy Local App" maps to
        // Deployment/CopyLocalApp.xml in this plug-in.
        String path = "Deployment/"+StringUtils.replace(taskType.id, " ", "")+".xml";
        Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
        try {
	        URL url = bundle.getEntry(path);
	        URL antBuildURL = FileLocator.toFileURL(url);
	        File antBuildFile = new File(antBuildURL.getFile());
	        runAnt(antBuildFile, antProperties, monitor);
        } catch (IOException e) {
            fail("Ant build file not found: "+path, null);
        }
    }

    /**
     * Run Ant on the specified build file.
     */
    protected final void runAnt(File antBuildFile, Map<String, String> antProperties,
			IProgressMonitor monitor) throws CoreException {
        
    	// The server is started before Ant and stopped in finally, and it passes each message to
    	// the console logger by level.
    	EventSocketServer socketServer = new ConsoleLoggerEventSocketServer(getConsoleLogger());
        try {
            socketServer.start();
            AntRunner runner = new AntRunner();
            runner.setBuildFileLocation(antBuildFile.getAbsolutePath());
        	Bundle bundle = Platform.getBundle("org.apache.ant");
        	URL antHomeURL = FileLocator.toFileURL(bundle.getEntry("/"));
	        // The properties are copied into a new map, leaving the caller's map untouched.
	        // antHome is the local org.apache.ant bundle root, put last so it replaces any caller
	        // value under that key.
	        Map<String, String> vars = new HashMap<String, String>();
	        vars.putAll(antProperties);
	        vars.put("antHome", new File(antHomeURL.getFile()).getAbsolutePath());
	        runner.addUserProperties(vars);
        	runner.addBuildLogger("org.apache.tools.ant.DefaultLogger");
        	runner.run();
        } catch (BuildException e) {
            // Only the message of a BuildException or IOException is kept; the cause is not passed
            // to fail.
            fail(e.getMessage(), null);
        } catch (IOException e) {
            fail(e.getMessage(), null);
        } finally {
        	socketServer.stopServerSocket();
            // The monitor is closed after each Ant run, and runExternal closes it again
            // afterwards.
            monitor.done();
        }
    }

    /**
     * Maps event levels to console severities: debug to OK, info to INFO, warning to WARNING.
     */
    private final static class ConsoleLoggerEventSocketServer extends EventSocketServer {
    	
    	private EclipseConsoleLogger consoleLogger;
    	
    	public ConsoleLoggerEventSocketServer(EclipseConsoleLogger consoleLogger) {
    		this.consoleLogger = consoleLogger;
    	}
    	
		@Override
		public void debugMessage(String message) {
			consoleLogger.printMessage(message, IStatus.OK);
		}

		@Override
		public void errorMessage(String message) {
			consoleLogger.printMessage(message, 3);
		}

		@Override
		public void infoMessage(String message) {
			consoleLogger.printMessage(message, IStatus.INFO);
		}

		@Override
		public void warningMessage(String message) {
			consoleLogger.printMessage(message, IStatus.WARNING);
		}
    }
}
