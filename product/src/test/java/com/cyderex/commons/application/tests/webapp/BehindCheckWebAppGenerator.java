/*
 * Before the inherited unattended generation runs, resolves the workspace project named by the
 * command-line argument after -cyderexProject, creates and opens it when needed, and registers its
 * Model.wr through WebApplicationProject.registerBehindCheck. All of this runs synchronously on
 * the UI thread, so the registration is complete before super.runTests starts.
 */
package com.cyderex.commons.application.tests.webapp;

import com.cyderex.ide.ui.WebAppGeneratorApplication;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * The unattended generation (WebAppGeneratorApplication) started behind the licence check, for WebAppGeneratorTest
 * (the test bundle's application webAppGeneratorBehindCheck, never shipped): before the application opens the model of
 * its project (-cyderexProject) in the editor, the model is read and registered as the product's tests read web
 * models (WebApplicationProject.registerBehindCheck).
 */
public class BehindCheckWebAppGenerator extends WebAppGeneratorApplication {

	@Override
	public void runTests() {
		List<String> args = Arrays.asList(Platform.getCommandLineArgs());
		// The project name is the argument right after the flag. Without the flag, indexOf gives
		// -1 and the first argument is used as the name.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(args.get(args.indexOf("-cyderexProject") + 1));
		// syncExec blocks until the runnable finishes, so the model is registered before
		// generation begins.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				if (!project.exists()) {
					project.create(null);
				}
				project.open(null);
				WebApplicationProject.registerBehindCheck(project.getFile("Model.wr"));
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so core and model exceptions are
				// wrapped unchecked.
				throw new IllegalStateException(e);
			}
		});
		super.runTests();
	}
}
