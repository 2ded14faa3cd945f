/*
 * Background job that carries out one Tomcat command by running a target of the bundled Ant script
 * Scripts/TomcatRunner.xml against the server's bin folder. The folder, the OS-specific startup
 * and shutdown script names and an optional URL reach the script as user properties. When a browse
 * URL is set, the ".wait" variant of the target runs. Except for STOP, the URL is then opened in
 * the external browser. Failures are logged and reported as a cancelled status.
 */
package com.cyderex.ide.ui.tomcat;

import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.ant.core.AntCorePlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

public class TomcatRunnerJob extends Job {

  /**
   * jobLabel names the job and titles dialogs; name().toLowerCase() gives the Ant target, e.g.
   * RESTART becomes "restart".
   */
  public static enum Command {
    START("Starting Tomcat"), STOP("Stopping Tomcat"), RESTART("Restarting Tomcat");
    public final String jobLabel;
    private Command(String jobLabel) {
      this.jobLabel = jobLabel;
    }
  };
  private final File tomcatHome;
  private final Command command;
  /**
   * Optional; null or blank means no checkURL property, the plain target and no browser.
   */
  private String browseURL;

  public TomcatRunnerJob(File tomcatHome, Command command) {
    super(command.jobLabel);
    this.tomcatHome = tomcatHome;
    this.command = command;
  }

  public void setBrowseURL(String browseURL) {
    this.browseURL = browseURL;
  }

  @Override
  protected IStatus run(final IProgressMonitor monitor) {
    // Any failure is returned as CANCEL_STATUS; the details are only in the log written by
    // executeCommand.
    if (synchExec(monitor)) {
      return Status.OK_STATUS;
    }
    return Status.CANCEL_STATUS;
  }

  /**
   * Public so the command can also run on the caller's thread without scheduling. Returns true
   * once the Ant target has finished, whether or not a browser opened.
   */
  public boolean synchExec(final IProgressMonitor monitor) {
    // Test if the folder exists.
    if (!tomcatHome.exists()) {
      return false;
    }

    // Execute the command
    if (!executeCommand(monitor)) {
      return false;
    }

    // open the browse URL in the external browser
    if (!StringUtils.isBlank(browseURL) && command != Command.STOP) {
      // Browser errors, including a malformed URL, are swallowed so they cannot turn a completed
      // command into a failure.
      try {
        monitor.setTaskName("Opening Browser [" + browseURL + "]");
        IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
        IWebBrowser browser = support.getExternalBrowser();
        browser.openURL(new URL(browseURL));
      } catch (Throwable t) {
        // do nothing
      }
    }

    return true;
  }

  private boolean executeCommand(IProgressMonitor monitor) {
    try {
      String startBatchFile = null;
      String stopBatchFile = null;
      Map<String, String> properties = new HashMap<String, String>();
      File commandFolder = null;

      // Passed to Ant with forward slashes, e.g. C:\tomcat\bin becomes C:/tomcat/bin.
      commandFolder = new File(tomcatHome, "bin"); /* bin folder */
      File startFile = new File(commandFolder, "startup.bat");
      File catalinaFile = new File(commandFolder, "catalina.bat");
      // Both startup.bat and catalina.bat must be in bin, or nothing runs and false is returned.
      if (!startFile.exists() || !catalinaFile.exists()) {
        return false;
      }
      // Windows gets startup.bat and shutdown.bat, other systems ./startup.sh and ./shutdown.sh,
      // passed as bare names.
      startBatchFile = SystemUtils.IS_OS_WINDOWS ? "startup.bat" : "./startup.sh";
      stopBatchFile = SystemUtils.IS_OS_WINDOWS ? "shutdown.bat" : "./shutdown.sh";

      // the location where the commandFile is executed
      properties.put("commandFolder", StringUtils.replace(commandFolder.getCanonicalPath(), "\\", "/"));

      // the monitor
      monitor.beginTask(command.jobLabel, 10);
      // The canonical path drops the "./", e.g. /opt/tomcat/bin/./startup.sh shows as
      // /opt/tomcat/bin/startup.sh.
      monitor.setTaskName(command.jobLabel + " [" + new File(commandFolder, startBatchFile).getCanonicalPath() + "]");

      // the batch files
      properties.put("startBatchFile", startBatchFile);
      properties.put("stopBatchFile", stopBatchFile);

      // the url to check
      if (!StringUtils.isBlank(browseURL)) {
        // Only set when a URL exists, so otherwise the script sees checkURL undefined.
        properties.put("checkURL", browseURL);
      }


      // get the ant target and execute it
      Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
      // toFileURL extracts the entry to disk when the bundle is packed, which gives Ant a real
      // file to parse.
      URL antScriptURL = FileLocator.toFileURL(bundle.getEntry("Scripts/TomcatRunner.xml"));
      File antScriptFile = new File(antScriptURL.getFile());

      Project project = new Project();
      project.init();
      ProjectHelper helper = ProjectHelper.getProjectHelper();
      // Set as user properties before parsing, so the script's own property definitions cannot
      // override them.
      for (Map.Entry<String, String> prop : properties.entrySet()) {
        project.setUserProperty(prop.getKey(), prop.getValue());
      }
      // ant.file lets the script refer to its own location.
      project.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
      // there is no Ant home where Ant is a library bundle (not the org.apache.ant folder); the script needs none
      String antHome = AntCorePlugin.getPlugin().getPreferences().getDefaultAntHome();
      if (antHome != null) {
        project.setUserProperty("ant.home", antHome);
      }
      // Ten units are declared, but only six are reported before done().
      monitor.worked(3);
      helper.parse(project, antScriptFile);
      monitor.worked(3);
      String antTask = command.name().toLowerCase();
      // With a URL the target becomes e.g. "start.wait"; otherwise it is "start", "stop" or
      // "restart".
      if (!StringUtils.isBlank(browseURL)) {
        antTask = antTask + ".wait";
      }
      project.executeTarget(antTask);
      monitor.done();
      return true;
    } catch (Throwable t) {
      // Any throwable, including a missing target or a failing script, is logged with a message
      // such as "Unable to stop Apache Tomcat" and reported as false.
      WRUIStartupPlugin.logException(t, "Unable to " + command.name().toLowerCase()
          + " Apache Tomcat", "com.cyderex.ide.ui");
      return false;
    }
  }

}
