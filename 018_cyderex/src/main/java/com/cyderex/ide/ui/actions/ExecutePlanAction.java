/*
 * Runs the selected deployment plan. run passes the inherited permission, dirty-editor,
 * output-path and path-variable checks, then fills a property map with the resolved output path,
 * the project folder and the project name. It creates the plan's deployment jobs and equips each
 * full project generation job with temporary project and database configuration files, unit
 * library files and referenced projects. A JobsSchedulerThread runs the jobs and cancels on error.
 * Its finalizer disposes any console logger, finalizes the jobs and reports the elapsed time
 * unless a job was cancelled.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.console.EclipseConsoleLogger;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;
import com.cyderex.ide.ui.jobs.deployment.DeploymentJobFactory;
import com.cyderex.ide.ui.jobs.deployment.DeploymentJobs;
import com.cyderex.ide.ui.jobs.deployment.GenerateFullWebProjectJob;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.RootEditPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Class ExecutePlanAction.
 */
public class ExecutePlanAction extends AbstractGenerateAction {

    /**
     * Instantiates a new execute plan action.
     * 
     * @param part
     *            the part
     */
    public ExecutePlanAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * Calculate enabled.
     * 
     * @return true, if successful
     * 
     * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
     */
    @Override
    protected final boolean calculateEnabled() {
        // Enabled only when the model element of the current selection is an IDeploymentPlan.
        return SelectionHelper.getModelElement(getCurrentSelection(), true) instanceof IDeploymentPlan;
    }

    /**
     * Run.
     * 
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#run()
     */
    @Override
    public void run() {
        // Each check returns false to abort, so a failing check ends the action before any job is
        // created.
        if (!checkGenerationPermission()) {
            return;
        }
        if (!saveDirtyEditors()) {
            return;
        }
        if (!checkOutputPath()) {
            return;
        }
        if (!checkOutputPathVariables()) {
            return;
        }
        final IDeploymentPlan plan = (IDeploymentPlan) SelectionHelper.getModelElement(getCurrentSelection(), true);
        try {
            // The start time is final so the finalizer, which runs after the jobs, can compute the
            // total duration.
            final long t = System.currentTimeMillis();
            final Map<Object, Object> properties = new HashMap<Object, Object>();
            IWebProject webProject = getWebProject();
            // The output path is the web project's @outputPath value with its variables resolved
            // against that project.
            String outputPath = WRVariablesUtils.resolveVariables(
            		webProject.valueOf("@outputPath"), webProject);
            properties.put("output_path", outputPath);
            IProject project = MFPlugin.getDefault().getFile(webProject)
                    .getProject();
            // The project folder is the absolute file system location of the Eclipse project
            // holding the web project file.
            properties.put("project_folder", new File(project.getLocation().toFile().getAbsolutePath()));
            properties.put("project_name", project.getName());
            final DeploymentJobs deploymentJobs = DeploymentJobFactory
                    .create(plan);            
            // Temporary files and generation inputs are prepared only when the plan generates a
            // project.
            if (deploymentJobs.isGeneratingProject()) {
                IFile projectFile = MFPlugin.getDefault().getFile(
                        getWebProject());
                List<File> unitLibFiles = getUnitLibraryFiles();
                IProject[] refProjects = getReferencedProjects();
                for (Job job : deploymentJobs.getJobs()) {
                    if (job instanceof GenerateFullWebProjectJob) {
                        GenerateFullWebProjectJob generateJob = (GenerateFullWebProjectJob) job;
                        // The per-job time message is switched off; the finalizer below reports
                        // the time for the whole plan.
                        generateJob.setShowGenerationTimeMessage(false);
                        // Each generation job gets its own temporary project file, built for all
                        // elements with that job's deployment configuration id under the
                        // deployment folder, and registered with deploymentJobs.
                        File tempProjectFile = createTempProjectFile(SelectionType.ALL, false, getDeploymentFolder(project).getAbsolutePath(), generateJob.getDeploymentConfigurationId());
                        deploymentJobs.addTempFile(tempProjectFile);
                        File tempDBConfigFile = createTempDBConfigFile();
                        deploymentJobs.addTempFile(tempDBConfigFile);
                        generateJob.setProjectFile(projectFile);
                        generateJob.setTempProjectFile(tempProjectFile);
                        generateJob.setTempDBConfigFile(tempDBConfigFile);
                        generateJob.setUnitLibraryFiles(unitLibFiles);
                        generateJob.setReferencedProjects(refProjects);
                    }//if-block
                }//for-each 
            }//if-block
            // The properties map is shared with the jobs; the finalizer reads its console_logger
            // entry and, if present, casts it to EclipseConsoleLogger and disposes it.
            final JobsSchedulerThread scheduler = new JobsSchedulerThread(
                    deploymentJobs.getJobs(), properties);
            scheduler.setCancelOnError(true);
            scheduler.setFinalizer(new JobsSchedulerThread.Finalizer() {
                public void doFinalize() {
                    if (properties.get("console_logger") != null) {
                        ((EclipseConsoleLogger) properties.get("console_logger"))
                                .dispose();
                    }
                    deploymentJobs.doFinalize();
                    // For example, with the jobs finishing 4000 ms after t and none cancelled, a
                    // 4000 ms time message is shown; any cancelled job suppresses it.
                    if (!scheduler.hasCaneledJobs()) {
                        MFUIPlugin.showTimeMessage("Executing Plan",
                                System.currentTimeMillis() - t);
                    }
                }
            });
            scheduler.start();
        } catch (Throwable e) {
            ExceptionDialog
                    .openException(Workbenches.getActiveShell(),
                            "Problems", "Unable to execute plan", e);
        }
    }

    /**
     * Gets the web project.
     * 
     * @return the web project
     */
    @Override
    protected IWebProject getWebProject() {
        // The part must adapt to a RootEditPart whose contents model is an IWebMLElement; the web
        // project comes from that element.
        RootEditPart rootEditPart = (RootEditPart) getWorkbenchPart()
                .getAdapter(EditPart.class);
        return ((IWebMLElement) rootEditPart.getContents().getModel())
                .getWebProject();
    }

    /**
     * Gets the deployment folder.
     * 
     * @param project
     *            the project
     * 
     * @return the deployment folder
     */
    protected File getDeploymentFolder(IProject project) {
        // The folder is the deploy_loc variable joined with the project name, e.g. "/srv/deploy"
        // and "shop" give "/srv/deploy/shop" on a Unix system.
        return new File(WRVariablesUtils.getVariables().get("deploy_loc")
                + SystemUtils.FILE_SEPARATOR + project.getName());
    }

}
