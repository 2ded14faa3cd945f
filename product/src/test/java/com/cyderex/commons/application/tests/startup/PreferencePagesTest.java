/*
 * Opens each CydeRex preference page through Dialogs.preferences and checks that it is showing the
 * page asked for. The test then changes a value, presses Apply and Close, and checks that the
 * value landed in the owning plug-in's preference store. Finally it reopens the page and checks
 * that its widgets show the stored value.
 */
package com.cyderex.commons.application.tests.startup;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static com.cyderex.commons.application.tests.startup.Dialogs.*;
import static org.junit.Assert.*;

import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The pages under Window > Preferences > CydeRex (the preference registry): each stores a changed value and shows it
 * again when it is opened anew.
 */
public class PreferencePagesTest {

	private static final String ROOT = "com.cyderex.commons.startup.preferences.GeneralPreferencePage";

	private static Shell open(String pageId) throws Exception {
		PreferenceDialog dialog = preferences(pageId);
		// The page ids used here are the page class names, which is why the class name of the
		// selected page is compared with the id.
		assertEquals(pageId, ui(() -> dialog.getSelectedPage().getClass().getName()));
		return ui(() -> dialog.getShell());
	}

	@Test
	public void startupPageStoresTheProxy() throws Exception {
		Shell root = open(ROOT);
		// The root page shows only this hint, so it is just closed.
		assertTrue(texts(root).contains("Expand the tree to edit CydeRex preferences."));
		ok(root);
		Shell page = open("com.cyderex.commons.startup.preferences.StartupPreferencePage");
		// The first click checks the box, which is what enables the IP and port fields.
		click(button(page, "Use Proxy"));
		type(field(page, "IP:"), "127.0.0.1");
		type(field(page, "Port:"), "3128");
		ok(page);
		IPreferenceStore store = WRUIStartupPlugin.getDefault().getPreferenceStore();
		assertEquals("127.0.0.1", store.getString("PROXY_IP"));
		Shell again = open("com.cyderex.commons.startup.preferences.StartupPreferencePage");
		assertTrue(ui(() -> button(again, "Use Proxy").getSelection()));
		assertEquals("127.0.0.1", ui(() -> field(again, "IP:").getText()));
		assertEquals("3128", ui(() -> field(again, "Port:").getText()));
		ok(again);
		// Only USE_PROXY returns to its default; PROXY_IP and the port keep the values just
		// stored.
		store.setToDefault("USE_PROXY");
	}

	@Test
	public void usageStatisticsPageStoresTheChoice() throws Exception {
		IPreferenceStore store = WRUIStartupPlugin.getDefault().getPreferenceStore();
		String pageId = "com.cyderex.commons.startup.preferences.UsageStatisticsPreferencePage";
		// Each click toggles the box, so from an unchecked start the first pass stores ENABLED and
		// the second DISABLED, leaving the box as it began.
		for (String state : new String[] { "ENABLED", "DISABLED" }) {
			Shell page = open(pageId);
			click(button(page, "Enable Statistics Sending"));
			ok(page);
			assertEquals(state, store.getString("ENABLE_USAGE_STATISTICS"));
			Shell again = open(pageId);
			assertEquals(state.equals("ENABLED"), ui(() -> button(again, "Enable Statistics Sending").getSelection()));
			ok(again);
		}
	}

	@Test
	public void updatesPageStoresTheAutomaticCheck() throws Exception {
		String pageId = "com.cyderex.ide.ui.preferences.UpdatesPreferencePage";
		String label = "Automatically find new updates and notify me";
		Shell page = open(pageId);
		// The automatic check starts selected; one click turns it off, which must store false.
		assertTrue(ui(() -> button(page, label).getSelection()));
		click(button(page, label));
		ok(page);
		assertFalse(WRUIPlugin.getDefault().getPreferenceStore().getBoolean("SHOW_AUTOMATICALLY_WR_UPDATES_DIALOG"));
		Shell again = open(pageId);
		assertFalse(ui(() -> button(again, label).getSelection()));
		ok(again);
	}
}
