/*
 * Holds the jobs built for one deployment together with temporary files registered while they run.
 * doFinalize deletes every registered file, and isGeneratingProject tells whether any job
 * generates the full web project.
 */
package com.cyderex.ide.ui.jobs.deployment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

public class DeploymentJobs {
    private List<File> tempFiles;
    private List<Job> jobs;

    public DeploymentJobs(List<Job> jobs) {
        this.jobs = jobs;
        tempFiles = new ArrayList<File>();
    }

    public List<Job> getJobs() {
        return jobs;
    }

    /**
     * Checks the jobs in order and returns at the first full-project generation job.
     */
    public boolean isGeneratingProject() {
        for (Job job : jobs) {
            if (job instanceof GenerateFullWebProjectJob) {
                return true;
            }
        }
        return false;
    }

    public void addTempFile(File file) {
        tempFiles.add(file);
    }

    public void doFinalize() {
        for (File tempFile : tempFiles) {
            tempFile.delete();
        }
    }

}
