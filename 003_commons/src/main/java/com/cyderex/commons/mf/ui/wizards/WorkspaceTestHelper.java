/*
 * Blocks the calling test thread until the workspace's refresh and build jobs are done, so files a
 * wizard has just written can be inspected as resources.
 */
package com.cyderex.commons.mf.ui.wizards;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;

/**
 * For the wizards' self tests: waits until the workspace has taken in the files a wizard wrote.
 */
public class WorkspaceTestHelper {

	private WorkspaceTestHelper() {
	}

	/**
	 * Returns once the pending refresh jobs of the workspace (manual and automatic) and the build
	 * they start have ended.
	 */
	public static void waitForRefresh() throws InterruptedException {
		// Manual refresh, auto refresh and auto build are joined in that order; a null monitor
		// means no progress reporting or cancellation.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_REFRESH, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}
}
