package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WRVariablesUtils;
import com.cyderex.ide.ui.preferences.ErrorWarningPreferencePage.WarningTypeInfo;
import com.cyderex.ide.ui.preferences.PrefixInfo;
import com.cyderex.ide.ui.preferences.WarningType;
import com.cyderex.ide.ui.preferences.WarningType.Severity;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.jface.preference.IPreferencePage;
import org.junit.After;
import org.junit.Test;

/**
 * Each web modelling and runtime preference page, opened by its id the way the code opens it (Window > Preferences
 * lists the same pages), stores a value changed on it when the dialog closes with Apply and Close.
 */
public class WebPreferencesTest {

	private final IPreferenceStore web = WRUIPlugin.getDefault().getPreferenceStore();
	private final IPreferenceStore mf = MFUIPlugin.getDefault().getPreferenceStore();

	@After
	public void closeDialogs() throws Exception {
		Ui.closeDialogs();
	}

	@Test
	public void eachPageStoresAValue() throws Exception {
		String[] kept = { mf.getString("RUNTIME_TOMCAT_HOME"), mf.getString("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE"),
				mf.getString("TEMPLATE_START_SCRIPTLET_DELIMITER") };
		try {
			closed(setText(open("com.cyderex.ide.ui.preferences.RuntimePreferencePage"), 0, "/opt/tomcat9"));
			assertEquals("/opt/tomcat9", mf.getString("RUNTIME_TOMCAT_HOME"));
			closed(setText(open("com.cyderex.ide.ui.preferences.BrowserExtensionsPreferencePage"), 0, "4490-4499"));
			assertEquals("4490-4499", mf.getString("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE"));
			closed(setText(open("com.cyderex.commons.mf.ui.editors.preferences.TemplatePreferencePage"), 0, "<%!"));
			assertEquals("<%!", mf.getString("TEMPLATE_START_SCRIPTLET_DELIMITER"));
		} finally {
			mf.setValue("RUNTIME_TOMCAT_HOME", kept[0]);
			mf.setValue("RUNTIME_BROWSER_INTEGRATION_PORT_RANGE", kept[1]);
			mf.setValue("TEMPLATE_START_SCRIPTLET_DELIMITER", kept[2]);
		}

		boolean autoplacement = web.getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT");
		Control page = open("com.cyderex.ide.ui.preferences.ModelingPreferencePage");
		ui(() -> {
			for (Button check : Ui.find(page, Button.class)) {
				if ((check.getStyle() & SWT.CHECK) != 0) { // the first: unit auto-placement
					check.setSelection(!check.getSelection());
					return null;
				}
			}
			throw new AssertionError("no check box");
		});
		closed(page);
		assertEquals(!autoplacement, web.getBoolean("MODELING_LAYOUT_UNIT_AUTOPLACEMENT"));

		Control variables = open("com.cyderex.ide.ui.preferences.VariablesPreferencePage");
		answerDialogOf(Ui.button(variables, "Add Variable..."), "SHOP_HOME", "/srv/shop");
		closed(variables);
		assertEquals("/srv/shop", WRVariablesUtils.getVariables().get("SHOP_HOME"));

		Control mimeTypes = open("com.cyderex.ide.ui.MIMETypesPreferencePage");
		answerDialogOf(Ui.button(mimeTypes, "New..."), "application/x-shop");
		closed(mimeTypes);
		assertTrue(web.getString("MODELING_BLOB_MIME_TYPES"), web.getString("MODELING_BLOB_MIME_TYPES").contains("application/x-shop"));

		Control prefixes = open("com.cyderex.ide.ui.preferences.PrefixesPreferencePage");
		String key = ui(() -> {
			Table table = Ui.find(prefixes, Table.class).get(0);
			table.setSelection(0);
			return ((PrefixInfo) table.getItem(0).getData()).getKey();
		});
		answerDialogOf(Ui.button(prefixes, "Edit..."), "shp");
		closed(prefixes);
		assertEquals("shp", web.getString(key));

		// the first warning's severity, changed in its row's combo (a click on the cell opens it)
		Control errors = open("com.cyderex.ide.ui.preferences.ErrorWarningPreferencePage");
		Table table = ui(() -> Ui.find(errors, Table.class).get(0));
		WarningTypeInfo warning = ui(() -> (WarningTypeInfo) table.getItem(0).getData());
		Severity before = warning.getSeverity();
		// the synthetic click opens the cell's editor only once the dialog has laid out and focused the table: tried again till then
		for (int i = 0; i < 20 && warning.getSeverity() == before; i++) {
			Thread.sleep(200);
			ui(() -> {
				table.setSelection(0);
				Rectangle cell = table.getItem(0).getBounds(1);
				Event click = new Event();
				click.x = cell.x + 2;
				click.y = cell.y + 2;
				click.button = 1;
				table.notifyListeners(SWT.MouseDown, click);
				CCombo combo = Ui.find(table, CCombo.class).get(0);
				combo.select((before.ordinal() + 1) % Severity.values().length);
				combo.notifyListeners(SWT.DefaultSelection, new Event());
				return null;
			});
		}
		assertNotEquals(before, warning.getSeverity());
		closed(errors);
		assertEquals(warning.getSeverity().toString(), web.getString(warning.getName()));
	}

	/** Restore Defaults only fills a page: Cancel then leaves the values stored before as they were. */
	@Test
	public void restoreDefaultsThenCancelKeepsTheStoredValues() throws Exception {
		String blob = web.getString("MODELING_BLOB_MIME_TYPES");
		Map<String, String> variables = WRVariablesUtils.getVariables();
		String warning = WarningType.values()[0].name();
		String severity = web.getString(warning);
		String kept = "IGNORE".equals(web.getDefaultString(warning)) ? "ERROR" : "IGNORE";
		try {
			web.setValue("MODELING_BLOB_MIME_TYPES", "application/x-kept");
			cancelledAfterDefaults(open("com.cyderex.ide.ui.MIMETypesPreferencePage"));
			assertEquals("application/x-kept", web.getString("MODELING_BLOB_MIME_TYPES"));

			web.setValue("MODELING_SHOW_URL_KEYWORDS", true);
			cancelledAfterDefaults(open("com.cyderex.ide.ui.preferences.ModelingPreferencePage"));
			assertTrue(web.getBoolean("MODELING_SHOW_URL_KEYWORDS"));

			Map<String, String> shop = WRVariablesUtils.getVariables();
			shop.put("SHOP_KEPT", "/srv/kept");
			WRVariablesUtils.storeVariables(shop);
			cancelledAfterDefaults(open("com.cyderex.ide.ui.preferences.VariablesPreferencePage"));
			assertEquals("/srv/kept", WRVariablesUtils.getVariables().get("SHOP_KEPT"));

			web.setValue(warning, kept);
			cancelledAfterDefaults(open("com.cyderex.ide.ui.preferences.ErrorWarningPreferencePage"));
			assertEquals(kept, web.getString(warning));
		} finally {
			web.setValue("MODELING_BLOB_MIME_TYPES", blob);
			web.setToDefault("MODELING_SHOW_URL_KEYWORDS");
			WRVariablesUtils.storeVariables(variables);
			web.setValue(warning, severity);
		}
	}

	/** Restore Defaults on the page, then Cancel. */
	private static void cancelledAfterDefaults(Control page) throws Exception {
		Ui.press(Ui.button(page, "Restore Defaults"));
		closed(page, "Cancel");
	}

	/** Opens the preferences on the page, as PreferencesUtil does for the code, and gives the page's control. */
	private static Control open(String id) throws Exception {
		return ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), id, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			IPreferencePage page = (IPreferencePage) dialog.getSelectedPage();
			assertNotNull(id, page);
			return page.getControl();
		});
	}

	private static Control setText(Control page, int index, String text) throws Exception {
		ui(() -> {
			Ui.find(page, Text.class).get(index).setText(text);
			return null;
		});
		return page;
	}

	private static void answerDialogOf(Button button, String... texts) throws Exception {
		Set<Shell> before = Ui.shells();
		Ui.press(button);
		Ui.answer(Ui.newShell(before), "OK", texts);
		Thread.sleep(500);
	}

	/** Apply and Close, which has every page of the dialog store its values. */
	private static void closed(Control page) throws Exception {
		closed(page, "Apply and Close");
	}

	/** The dialog of the page ended by the button. */
	private static void closed(Control page, String button) throws Exception {
		Shell dialog = ui(() -> page.getShell());
		Ui.press(Ui.button(dialog, button));
		for (int i = 0; i < 50 && !ui(() -> dialog.isDisposed()); i++) {
			Thread.sleep(100);
		}
		assertTrue(ui(() -> dialog.isDisposed()));
	}
}
