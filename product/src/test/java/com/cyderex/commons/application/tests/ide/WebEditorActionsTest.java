package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site view editor's context menu on a web project opened behind the licence check: Copy/Paste and Surround with
 * Area keep every attribute of what they copy or move (B12/B13), Reports > Synchronize Report writes the report of a
 * Reports page (C14), Reference shows the selected element's page of the user documentation (C24).
 */
public class WebEditorActionsTest {

	static IWebProject model;
	static WebProjectEditor editor;

	@BeforeClass
	public static void openShop() throws Exception {
		IProject project = WebProjectTest.webProject("editorActions");
		WebProjectTest.create(project, new HashMap<String, Object>(), "en", "US");
		WebProjectTest.editModel(project, m -> m.replace("</DataModel>", "<Entity id='ent1' name='Product'/></DataModel>")
				.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Home' gr:x='40' gr:y='30'>"
						+ "<ContentUnits><IndexUnit id='iu1' name='Products' entity='ent1'><Link id='ln1' name='Details' to='dau1'/></IndexUnit>"
						+ "<DataUnit id='dau1' name='Product' entity='ent1'/></ContentUnits></Page>"
						+ "<Page id='page2' name='Sales' layout:style='Reports'/></SiteView></WebModel>"));
		model = Ui.model(project);
		editor = Ui.openWebProject(project);
	}

	@AfterClass
	public static void close() throws Exception {
		Ui.closeDialogs();
		ui(() -> editor.getSite().getPage().closeEditor(editor, false));
	}

	IAction action(String id, String selectedId) throws Exception {
		return Ui.menuAction(editor, model.getElementById("sv1"), id, model.getElementById(selectedId));
	}

	@Test
	public void pasteAndSurroundWithAreaKeepThePageWhole() throws Exception {
		ContextMenu.run(action(ActionFactory.COPY.getId(), "page1"), null);
		ContextMenu.run(action(ActionFactory.PASTE.getId(), "sv1"), null);
		assertEquals(2.0, model.numberValueOf("count(//Page[@name='Home'][.//IndexUnit[@name='Products' and @entity='ent1']])"), 0);
		ContextMenu.run(action("com.cyderex.ide.ui.actions.SurroundWithAreaAction", "page1"), null);
		IMFElement page = model.selectSingleElement("//Area/Page");
		assertEquals("Home", page.valueOf("@name"));
		assertEquals(page.valueOf("@id"), model.valueOf("//SiteView/@homePage"));
		assertEquals("Products ent1, Product ent1", page.valueOf("concat(.//IndexUnit/@name, ' ', .//IndexUnit/@entity, ', ', "
				+ ".//DataUnit/@name, ' ', .//DataUnit/@entity)"));
		// the link names the moved data unit
		assertEquals(page.valueOf(".//DataUnit/@id"), page.valueOf(".//Link[@name='Details']/@to"));
		assertNull(model.getElementById("page1"));
	}

	@Test
	public void synchronizeReportWritesThePageReport() throws Exception {
		IAction synchronize = action("com.cyderex.ide.ui.actions.SynchronizeReportAction", "page2");
		Set<Shell> before = Ui.shells();
		Ui.async(synchronize::run);
		// New Report, New Sample Data Source: Yes; Report Synchronization (the report to compile in iReport): OK
		for (String button : new String[] { "Yes", "Yes", "OK" }) {
			Shell dialog = Ui.newShell(before);
			before.add(dialog);
			Ui.press(Ui.button(dialog, button));
		}
		IFile report = WebProjectTest.webProject("editorActions").getFile("WebContent/WEB-INF/descr/Sales.jrxml");
		assertTrue(report.exists());
		assertTrue(new String(report.getContents().readAllBytes(), "UTF-8").contains("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"Sales\""));
		assertTrue(report.getParent().getFile(new org.eclipse.core.runtime.Path("Sales.jrxml.sample.xml")).exists());
	}

	@Test
	public void referenceShowsTheElementsPage() throws Exception {
		IAction reference = action("com.cyderex.ide.ui.actions.ContextualHelpAction", "page2");
		Set<Shell> before = Ui.shells();
		ContextMenu.run(reference, null);
		Shell help = null;
		for (int i = 0; i < 100 && help == null; i++, Thread.sleep(200)) {
			help = ui(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (!before.contains(s) && !Ui.find(s, Browser.class).isEmpty()) {
						return s;
					}
				}
				return null;
			});
		}
		assertNotNull("no help window", help);
		Shell window = help;
		String url = ui(() -> Ui.find(window, Browser.class).get(0).getUrl());
		assertTrue(url, url.contains("topic=") && url.contains("Page.html"));
		// the help server serves the page the window shows
		String base = url.substring(0, url.indexOf("/help/") + "/help/".length());
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base
				+ "topic/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebModelElements/Page.html")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page, page.contains("<h1>Page</h1>"));
		ui(() -> {
			window.close();
			return null;
		});
	}
}
