/*
 * Turns a deployment plan into an ordered list of jobs, one per task, and wraps that list in
 * DeploymentJobs. Tasks are first indexed by their "@id". Tasks named in the space-separated
 * "@taskOrder" attribute come first, in that order. Every other task follows in plan order. Each
 * job is built by reflection through its no-argument constructor and then receives its task
 * through setTask.
 */
package com.cyderex.ide.ui.jobs.deployment;

import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DeploymentJobFactory {
    /**
     * Maps each task type to the job class created for it. It is filled once in the static block
     * and only read after that. A task type with no entry here makes create(task) throw.
     */
    private static final Map<DeploymentTaskType, Class<? extends DeploymentJob>> JOB_CLASSES_BY_TASK = new HashMap<DeploymentTaskType, Class<? extends DeploymentJob>>();
    static {
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.ANT, CustomAntJob.class);
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER,
                ClearDeploymentFolderJob.class);
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.COPY_LOCAL_WEBAPP,
                CopyLocalWebAppJob.class);
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.DELETE_HIBERNATE_JAVA_SOURCES,
                DeleteHibernateJavaSourcesJob.class);
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.GENERATE_FULL_WEB_PROJECT,
                GenerateFullWebProjectJob.class);
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.JAR_DESCRIPTOR_FOLDER,
                JARDescriptorFolderJob.class);
        JOB_CLASSES_BY_TASK.put(DeploymentTaskType.WAR, WARJob.class);
    }

    public static DeploymentJobs create(IDeploymentPlan plan) throws CoreException {
        List<Job> jobs = new ArrayList<Job>();
        Map<String, IDeploymentTask> tasksById = new HashMap<String, IDeploymentTask>();
        // If two tasks share an "@id", the later one replaces the earlier one in this index.
        for (IDeploymentTask task : plan.getDeploymentTaskList()) {
            tasksById.put(task.valueOf("@id"), task);
        }
        // Holds the ids already emitted, so the second pass skips them. Example: with tasks a, b
        // and c and taskOrder "b a", the jobs come out as b, a, c. An id listed twice in taskOrder
        // gets a job each time, and ids with no matching task are ignored.
        Set<String> orderedIds = new HashSet<String>();
        for (String taskId : StringUtils.split(plan.valueOf("@taskOrder"), " ")) {
            IDeploymentTask task = tasksById.get(taskId);
            if (task != null) {
                jobs.add(create(task));
                orderedIds.add(taskId);
            }
        }
        for (IDeploymentTask task : plan.getDeploymentTaskList()) {
            String taskId = task.valueOf("@id");
            if (!orderedIds.contains(taskId)) {
                jobs.add(create(task));
            }
        }
        return new DeploymentJobs(jobs);
    }

    private static DeploymentJob create(IDeploymentTask task) throws CoreException {
        String taskTypeStr = task.valueOf("@type");
        DeploymentTaskType taskType = DeploymentTaskType.getType(taskTypeStr);
        if (taskType == null) {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.cyderex.ide.ui", 0, "Invalid task type: " + taskTypeStr, null));
        }
        Class<? extends DeploymentJob> jobClass = JOB_CLASSES_BY_TASK.get(taskType);
        if (jobClass == null) {
            throw new CoreException(new Status(IStatus.ERROR,
                    "com.cyderex.ide.ui", 0, "Unknown job for task type: " + taskType,
                    null));
        }
        try {
            DeploymentJob job = jobClass.newInstance();
            job.setTask(task);
            return job;
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

}
