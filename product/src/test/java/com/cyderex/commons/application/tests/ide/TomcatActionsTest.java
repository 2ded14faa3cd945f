package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.ui.tomcat.TomcatRunnerJob;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.junit.Test;

/**
 * Start Tomcat and Stop Tomcat of the CydeRex perspective's Apache Tomcat actions run the Tomcat that the runtime
 * preferences name: the Apache Tomcat 9 that the build unpacks beside the IDE (product/target/tomcat, README).
 */
public class TomcatActionsTest {

	@Test
	public void startAndStopTheTomcatOfThePreferences() throws Exception {
		File[] homes = new File(new File(Platform.getInstallLocation().getURL().getPath()).getParentFile(), "tomcat")
				.listFiles(file -> file.getName().startsWith("apache-tomcat-"));
		assertEquals(1, homes.length);
		String kept = MFUIPlugin.getDefault().getPreferenceStore().getString("RUNTIME_TOMCAT_HOME");
		MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_TOMCAT_HOME", homes[0].getPath());
		try {
			run("com.cyderex.ide.ui.tomcat.StartTomcatAction");
			assertEquals(200, status(true));
		} finally {
			run("com.cyderex.ide.ui.tomcat.StopTomcatAction");
			MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_TOMCAT_HOME", kept);
		}
		assertEquals(-1, status(false));
	}

	private static void run(String actionId) throws Exception {
		IWorkbenchWindowActionDelegate action = Contributions.windowAction("com.cyderex.ide.ui.tomcat.TomcatActionSet", actionId);
		Ui.forgetJobs();
		ui(() -> {
			action.run(Contributions.proxy());
			return null;
		});
		assertEquals(IStatus.OK, Ui.finished(TomcatRunnerJob.class).getSeverity());
	}

	/** The status of Tomcat's home page once it answers (up), or -1 once nothing answers (down); within a minute. */
	private static int status(boolean up) throws Exception {
		int status = -1;
		for (int i = 0; i < 120; i++, Thread.sleep(500)) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
				status = connection.getResponseCode();
				connection.disconnect();
			} catch (IOException e) {
				status = -1;
			}
			if ((status != -1) == up) {
				break;
			}
		}
		return status;
	}
}
