package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.SynchronizeReportAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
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
		Ui.close(editor);
	}

	IAction action(String id, String selectedId) throws Exception {
		return Ui.editorAction(editor, model.getElementById("sv1"), id, model.getElementById(selectedId));
	}

	@Test
	public void pasteAndSurroundWithAreaKeepThePageWhole() throws Exception {
		ContextMenu.run(action(ActionFactory.COPY.getId(), "page1"), null);
		ContextMenu.run(action(ActionFactory.PASTE.getId(), "sv1"), null);
		assertEquals(2, model.numberValueOf("count(//Page[@name='Home'][.//IndexUnit[@name='Products' and @entity='ent1']])").intValue());
		// a unit's id takes the prefix of its type (the id provider's fallback, "boh", when it has none)
		assertEquals(0, model.numberValueOf("count(//IndexUnit[contains(@id, 'boh')])").intValue());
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
		// the Reports sub-menu's action, as the site view editor's menu contributor makes it for a top-level Reports page
		SynchronizeReportAction synchronize = ui(() -> new SynchronizeReportAction(editor.getEditor(model.getElementById("sv1"))));
		synchronize.setPage((IPage) model.getElementById("page2"));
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

	/**
	 * Reference has the help system open its window on the element's page (with the workbench's web browser: this
	 * machine has none, which the workbench tells in a dialog); its server serves that window and the page.
	 */
	@Test
	public void referenceShowsTheElementsPage() throws Exception {
		ContextMenu.run(action("com.cyderex.ide.ui.actions.ContextualHelpAction", "page2"), null);
		String topic = "/com.cyderex.ide.ui.doc.user/HTML/Reference/ElementsReference/WebModelElements/Page.html";
		URL page = PlatformUI.getWorkbench().getHelpSystem().resolve(topic, true);
		HttpClient client = HttpClient.newHttpClient();
		String shown = client.send(HttpRequest.newBuilder(page.toURI()).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(shown, shown.contains("<h1>Page</h1>"));
		URI window = new URI("http", null, page.getHost(), page.getPort(), "/help/index.jsp", "topic=" + topic, null);
		assertEquals(200, client.send(HttpRequest.newBuilder(window).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		Ui.closeDialogs();
	}
}
