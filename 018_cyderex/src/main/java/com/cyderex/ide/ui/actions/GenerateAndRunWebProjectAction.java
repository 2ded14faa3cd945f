/*
 * Generates the whole web project, then starts a local Tomcat server that opens the generated
 * application. run stops at the first failing check: permission, unsaved editors, output path,
 * then path variables. It then writes temporary project and database config files and hands a
 * generation job, followed by a Tomcat start job, to JobsSchedulerThread. Any Throwable raised
 * while preparing these jobs is shown in an error dialog. getBrowseURL derives the address to open
 * from the project's output path, secure flag and port attributes.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;
import com.cyderex.ide.ui.tomcat.TomcatRunnerJob;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbenchPart;

public class GenerateAndRunWebProjectAction extends AbstractGenerateAction {
	public GenerateAndRunWebProjectAction(IWorkbenchPart part) {
		super(part);
		setId(this.getClass().getName());
		setText("Generate Full Web Project");
		setDescription("Generate Full Web Project");
		setImageDescriptor(WebMLImages.getDescriptor(WebMLImages.Key.GENERATE_ALL));
	}

	public void run() {
		if (!checkGenerationPermission())
			return;
		if(!saveDirtyEditors())
			return;
		if (!checkOutputPath())
			return;
		if (!checkOutputPathVariables())
			return;
		try {
			File prjFile = createTempProjectFile(SelectionType.ALL, false);
			File dbConfigFile = createTempDBConfigFile();
			List<File> unitLibFiles = getUnitLibraryFiles();
			IProject[] referencedProjects = getReferencedProjects();
			// The generation job is added before the Tomcat job, so the list order puts generation
			// ahead of the server start.
			List<Job> jobs = new ArrayList<Job>();
			jobs.add(new GenerateWebAppJob("Generating Full Web Project", MFPlugin.getDefault().getFile(
				getWebProject()), prjFile, dbConfigFile, getOutputDirectory(), unitLibFiles, "All", referencedProjects));
			// Tomcat home is the parent directory of the webapps_loc variable, e.g. a webapps_loc
			// of /opt/tomcat/webapps gives /opt/tomcat.
			File tomcatHome = new File(WRVariablesUtils.getVariables().get("webapps_loc")).getParentFile();
			TomcatRunnerJob tomcatRunnerJob = new TomcatRunnerJob(tomcatHome, TomcatRunnerJob.Command.START);
			tomcatRunnerJob.setBrowseURL(getBrowseURL());
			jobs.add(tomcatRunnerJob);
			new JobsSchedulerThread(jobs).start();
		} catch (Throwable e) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Generation Problems",
				"Unable to generate the Web application", e);
		}
	}

	private String getBrowseURL() {
		IWebProject webProject = getWebProject();
	    String outputPath = webProject.valueOf("@outputPath");
	    if (!StringUtils.isBlank(outputPath)) {
	    	outputPath = WRVariablesUtils.resolveVariables(outputPath, webProject);
	    }
	    if (StringUtils.isBlank(outputPath))
	    	return null;
	    String appName = new File(outputPath).getName();
	    if (StringUtils.isBlank(appName))
	    	return null;
	    StringBuilder sb = new StringBuilder();
	    // Only the exact string "true" selects https; any other value falls back to http with
	    // @httpPort.
	    if (webProject.valueOf("@secure").equals("true")) {
	    	sb.append("https://localhost");
			String port = webProject.valueOf("@httpsPort");
			if (!port.equals("")) {
				sb.append(':').append(port);
			}
	    } else {
	    	sb.append("http://localhost");
			String port = webProject.valueOf("@httpPort");
			if (!port.equals("")) {
				sb.append(':').append(port);
			}
	    }
		sb.append('/').append(appName);
		return sb.toString();
	}
}
