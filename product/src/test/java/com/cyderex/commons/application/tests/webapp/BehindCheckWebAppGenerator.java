package com.cyderex.commons.application.tests.webapp;

import com.cyderex.ide.ui.WebAppGeneratorApplication;
import com.cyderex.ide.ui.jobs.JobsSchedulerThread;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * The unattended generation (WebAppGeneratorApplication) started behind the licence check, for WebAppGeneratorTest
 * (the test bundle's application webAppGeneratorBehindCheck, never shipped): before the application opens the model of
 * its project (-cyderexProject) in the editor, the model is read and registered as the product's tests read web
 * models (WebApplicationProject.registerBehindCheck). With -busyScheduler another job list is running when the plan is
 * started: its job ends ten seconds after the plan's scheduler thread has come to wait for it.
 */
public class BehindCheckWebAppGenerator extends WebAppGeneratorApplication {

	@Override
	public void runTests() {
		List<String> args = Arrays.asList(Platform.getCommandLineArgs());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(args.get(args.indexOf("-cyderexProject") + 1));
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				if (!project.exists()) {
					project.create(null);
				}
				project.open(null);
				WebApplicationProject.registerBehindCheck(project.getFile("Model.wr"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		if (args.contains("-busyScheduler")) {
			new JobsSchedulerThread(Collections.singletonList(Job.create("Busy", monitor -> {
				try {
					for (int i = 0; i < 1200 && Thread.getAllStackTraces().keySet().stream()
							.noneMatch(t -> t instanceof JobsSchedulerThread && t.getState() == Thread.State.BLOCKED); i++) {
						Thread.sleep(100);
					}
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
				return Status.OK_STATUS;
			}))).start();
		}
		super.runTests();
	}
}
