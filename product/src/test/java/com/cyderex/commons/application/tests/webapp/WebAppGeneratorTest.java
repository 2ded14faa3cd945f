package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.ui.editors.UnsupportedProjectNatureExceptionHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Platform;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The unattended generation of the README (-application com.cyderex.ide.ui.webAppGenerator -cyderexProject P
 * -cyderexDeploymentPlan D), run as the product in a process of its own on a workspace holding the project, in tests
 * mode (no activation wizard; nothing activated): without a licence the editor's check of the project's nature
 * (the licence's web modelling option) refuses the model, so the application generates nothing; behind the licence check (the test bundle's application, which
 * registers the model first) it runs the plan, which writes the web application into the deployment folder
 * (deploy_loc, in the workspace's preferences) and packs it as a WAR; it ends only after that, also when the plan
 * has to wait for another job list.
 */
public class WebAppGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unattendedGenerationRunsThePlanBehindTheLicenceCheck() throws Exception {
		File deploy = tmp.newFolder("deploy");
		WebApplicationProject web = WebApplicationProject.create("genUnattended", tmp.newFolder("local"));
		File workspace = workspace(web, deploy);

		String log = run(workspace, "com.cyderex.ide.ui.webAppGenerator");
		assertTrue(log, log.contains("at " + UnsupportedProjectNatureExceptionHandler.class.getName() + ".supportProjectNature"));
		assertFalse(new File(deploy, "genUnattended").exists());

		log = run(workspace, "com.cyderex.commons.application.tests.webAppGeneratorBehindCheck");
		assertTrue(log, new File(deploy, "genUnattended.war").isFile());
		web.checkApplication(new File(deploy, "genUnattended"));
	}

	@Test
	public void unattendedGenerationWaitsForAPlanStartedBehindAnotherJobList() throws Exception {
		File deploy = tmp.newFolder("deploy");
		File workspace = workspace(WebApplicationProject.create("genUnattended", tmp.newFolder("local")), deploy);

		String log = run(workspace, "com.cyderex.commons.application.tests.webAppGeneratorBehindCheck", "-busyScheduler");
		assertTrue(log, new File(deploy, "genUnattended.war").isFile());
	}

	/** A workspace holding a copy of the project, whose deploy_loc variable names the deploy folder. */
	private File workspace(WebApplicationProject web, File deploy) throws Exception {
		File workspace = tmp.newFolder("workspace");
		FileUtils.copyDirectory(web.project.getLocation().toFile(), new File(workspace, "genUnattended"));
		File preferences = new File(workspace, ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.cyderex.ide.ui.prefs");
		preferences.getParentFile().mkdirs();
		Files.write(preferences.toPath(), ("VAR_NAMES=deploy_loc\nVAR_VALUE.deploy_loc=" + deploy.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		return workspace;
	}

	/**
	 * Starts the product (its launcher and a copy of this start's configuration, with the test bundle) with the
	 * application on the workspace, in tests mode, and waits for its end: the workspace's log.
	 */
	private String run(File workspace, String application, String... more) throws Exception {
		File install = new File(Platform.getInstallLocation().getURL().getFile());
		File launcher = new File(install, "plugins").listFiles((dir, name) -> name.matches("org\\.eclipse\\.equinox\\.launcher_.*\\.jar"))[0];
		File configuration = tmp.newFolder();
		FileUtils.copyFile(new File(Platform.getConfigurationLocation().getURL().getFile(), "config.ini"), new File(configuration, "config.ini"));
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dtests.running=true", "-jar", launcher.getPath(), "-data", workspace.getPath(), "-configuration",
				configuration.toURI().toString(), "-application", application, "-cyderexProject", "genUnattended",
				"-cyderexDeploymentPlan", "Deploy", "-consoleLog"));
		command.addAll(Arrays.asList(more));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(configuration, "console.log")).start();
		if (!process.waitFor(300, TimeUnit.SECONDS)) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
		File log = new File(workspace, ".metadata/.log");
		return (log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "")
				+ new String(Files.readAllBytes(new File(configuration, "console.log").toPath()), StandardCharsets.UTF_8);
	}
}
