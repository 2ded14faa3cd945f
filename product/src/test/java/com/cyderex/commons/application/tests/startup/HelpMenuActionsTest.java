/*
 * Exercises the Help menu's licence, reset and update actions in a product without a licence,
 * using Dialogs to run their commands and work their dialogs from the test thread. The usage
 * statistics counters, read before and after, show that an action ran even when its dialog was
 * cancelled.
 */
package com.cyderex.commons.application.tests.startup;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static com.cyderex.commons.application.tests.startup.Dialogs.*;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ide.WebProjectTest;
import com.cyderex.commons.startup.UsageStatisticsManager.UsageStatisticsType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/**
 * The Help menu's licence, activation reset and update actions (their action sets, run through the commands they are
 * bound to), without a licence: the licence action re-runs the activation wizard, which refuses, then shows the
 * licence as not activated; the reset asks first; the update check ends where the code ends without a configuration.
 */
public class HelpMenuActionsTest {

	@Test
	public void helpMenuShowsTheActions() throws Exception {
		List<String> items = ui(() -> {
			List<String> texts = new ArrayList<String>();
			for (MenuItem menu : window().getShell().getMenuBar().getItems()) {
				// Menu titles carry the mnemonic marker "&", e.g. "&Help", so it is stripped
				// before comparing.
				if (menu.getText().replace("&", "").equals("Help")) {
					// Showing the menu lets its manager fill in the contributed items before they
					// are read; Hide afterwards closes it again.
					menu.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem item : menu.getMenu().getItems()) {
						texts.add(item.getText());
					}
					menu.getMenu().notifyListeners(SWT.Hide, new Event());
				}
			}
			return texts;
		});
		// Only requires the three items to be present; other items and their order are not
		// checked, and the message lists what was found.
		assertTrue(items.toString(), items.containsAll(Arrays.asList("CydeRex License...", "Reset License Activation...",
				"Check for CydeRex Updates...")));
	}

	@Test
	public void licenceActionReRunsTheActivationThenShowsTheLicence() throws Exception {
		FutureTask<Object> command = execute("com.cyderex.commons.startup.license");
		Shell wizard = shell("Platform Activation");
		// the start check takes its screenshot of the wizard (product/target) while it is open
		File screenshot = new File(new File(System.getProperty("cyderex.tests.report")).getParentFile(), "start-4-licence-wizard.png");
		for (int i = 0; i < 300 && !screenshot.isFile(); i++) {
			Thread.sleep(200);
		}
		click(button(wizard, "Cancel"));
		Shell licence = shell("License");
		List<String> texts = texts(licence);
		// Each value is the text right after its caption in the dialog's widget order.
		assertEquals("Unknown", texts.get(texts.indexOf("Serial:") + 1));
		assertEquals("Not activated", texts.get(texts.indexOf("Expiration Date:") + 1));
		click(button(licence, "OK"));
		// Waits for the handler to return so no dialog or command runs into the next test.
		ended(command);
	}

	@Test
	public void resetActivationAsksBeforeItResets() throws Exception {
		String resets = UsageStatisticsType.RESET_LICENSE_INFORMATION.getCountAsString();
		FutureTask<Object> command = execute("com.cyderex.commons.startup.resetActivation");
		click(button(shell("Confirm Activation Reset"), "Cancel"));
		ended(command);
		// The counter goes up by one although Cancel was pressed, e.g. "4" before gives 5 after.
		assertEquals(Long.parseLong(resets) + 1, Long.parseLong(UsageStatisticsType.RESET_LICENSE_INFORMATION.getCountAsString()));
	}

	/** The Help menu's action, and the command of UpdatesHandler, which runs it from the web project editor. */
	@Test
	public void updateCheckEndsWithoutAConfiguration() throws Exception {
		long checks = Long.parseLong(UsageStatisticsType.UPDATE_CYDEREX.getCountAsString());
		List<String> before = shells();
		// First run: the Help menu's command.
		ended(execute("com.cyderex.ide.ui.updateCydeRex"));
		IFile model = WebProjectTest.webProject("UpdatesWebProject").getFile("Model.wr");
		// Opens the web project's model in its editor so that the second command runs with that
		// editor active; it is closed again afterwards without saving.
		IEditorPart editor = ui(() -> IDE.openEditor(window().getActivePage(), model));
		ended(execute("com.cyderex.ide.ui.updates"));
		ui(() -> window().getActivePage().closeEditor(editor, false));
		// Two runs, two counts.
		assertEquals(checks + 2, Long.parseLong(UsageStatisticsType.UPDATE_CYDEREX.getCountAsString()));
		// Same visible shells as before, so neither check left a window open.
		assertEquals(before, shells());
	}
}
