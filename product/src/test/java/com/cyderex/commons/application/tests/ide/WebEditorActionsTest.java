/*
 * Exercises actions of the site view editor on one project, built before the class and closed
 * after it, plus a separately generated project for the module transform. Most tests fetch an
 * action from the editor with one element selected, run it, answer its dialogs, then check the
 * model with XPath. The transform test goes further: it generates the application from the editor,
 * serves it against a database named by environment variables, and sends HTTP requests to check
 * the pages still work. transform is public and static so other tests can apply the same two
 * transforms to any project open in its editor.
 */
package com.cyderex.commons.application.tests.ide;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.*;

import com.cyderex.commons.application.tests.ContextMenu;
import com.cyderex.commons.application.tests.webapp.GeneratedApplication;
import com.cyderex.commons.application.tests.webapp.WebApplicationProject;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.SynchronizeReportAction;
import com.cyderex.ide.ui.actions.TransformIntoModuleAction;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site view editor's context menu on a web project opened behind the licence check: Copy/Paste and Surround with
 * Area keep every attribute of what they copy or move, Reports > Synchronize Report writes the report of a
 * Reports page, Reference shows the selected element's page of the user documentation; Transform into
 * Module joins the modules it makes to the links of the units it moves, Convert Unit keeps the link to the unit it
 * converts (the web model's keys).
 */
public class WebEditorActionsTest {

	/**
	 * Shared by all tests, so the pasted page, the area and the converted unit stay in the model
	 * for tests that run later.
	 */
	static IWebProject model;
	static WebProjectEditor editor;

	@BeforeClass
	public static void openShop() throws Exception {
		IProject project = WebProjectTest.webProject("editorActions");
		// page2 carries the Reports layout style that Synchronize Report needs. page3 has its own
		// index-to-data link ln3 for Convert Unit, apart from page1, which paste and Surround with
		// Area change.
		WebProjectTest.editModel(project, m -> m.replace("</DataModel>", "<Entity id='ent1' name='Product'/></DataModel>")
				.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Home' gr:x='40' gr:y='30'>"
						+ "<ContentUnits><IndexUnit id='iu1' name='Products' entity='ent1'><Link id='ln1' name='Details' to='dau1'/></IndexUnit>"
						+ "<DataUnit id='dau1' name='Product' entity='ent1'/></ContentUnits></Page>"
						+ "<Page id='page2' name='Sales' layout:style='Reports'/><Page id='page3' name='Stock'><ContentUnits><IndexUnit id='iu3' name='Stock' "
						+ "entity='ent1'><Link id='ln3' name='Item' to='dau3'/></IndexUnit><DataUnit id='dau3' name='Item' entity='ent1'/></ContentUnits></Page>"
						+ "</SiteView></WebModel>"));
		model = Ui.model(project);
		editor = Ui.openWebProject(project);
	}

	@AfterClass
	public static void close() throws Exception {
		Ui.closeDialogs();
		Ui.close(editor);
	}

	IAction action(String id, String selectedId) throws Exception {
		// Every action is taken from the diagram of site view sv1, with the one element selected.
		return Ui.editorAction(editor, model.getElementById("sv1"), id, model.getElementById(selectedId));
	}

	@Test
	public void pasteAndSurroundWithAreaKeepThePageWhole() throws Exception {
		ContextMenu.run(action(ActionFactory.COPY.getId(), "page1"), null);
		ContextMenu.run(action(ActionFactory.PASTE.getId(), "sv1"), null);
		// Two Home pages, each holding a Products index unit on ent1, show that the paste copied
		// the unit's attributes along with the page.
		assertEquals(2, model.numberValueOf("count(//Page[@name='Home'][.//IndexUnit[@name='Products' and @entity='ent1']])").intValue());
		// a unit's id takes the prefix of its type (the id provider's fallback, "boh", when it has none)
		assertEquals(0, model.numberValueOf("count(//IndexUnit[contains(@id, 'boh')])").intValue());
		ContextMenu.run(action("com.cyderex.ide.ui.actions.SurroundWithAreaAction", "page1"), null);
		IMFElement page = model.selectSingleElement("//Area/Page");
		assertEquals("Home", page.valueOf("@name"));
		// The area holds the page under a new id, and the site view's homePage must follow it to
		// that id.
		assertEquals(page.valueOf("@id"), model.valueOf("//SiteView/@homePage"));
		// concat reads the first matching unit of each kind in the moved page, expected as
		// "Products ent1, Product ent1".
		assertEquals("Products ent1, Product ent1", page.valueOf("concat(.//IndexUnit/@name, ' ', .//IndexUnit/@entity, ', ', "
				+ ".//DataUnit/@name, ' ', .//DataUnit/@entity)"));
		// the link names the moved data unit
		assertEquals(page.valueOf(".//DataUnit/@id"), page.valueOf(".//Link[@name='Details']/@to"));
		assertNull(model.getElementById("page1"));
	}

	/**
	 * The generation tests' project (WebApplicationProject.create): its data unit dau1 (reached by inu1's link with the
	 * row's key) transformed into a content module and its create unit cru1 (reached by enu1's link) into an operation
	 * module, each with Transform into Module... of the site view's context menu and its wizard's defaults, in the
	 * project's editor (the model stays unsaved).
	 */
	public static void transform(WebProjectEditor projectEditor, IWebProject project) throws Exception {
		// dau1 becomes a content module and cru1 an operation module, in that order, each through
		// its own run of the wizard.
		for (String unit : new String[] { "dau1", "cru1" }) {
			IAction transform = null;
			// Tries the lookup up to 21 times, settling before each; the loop ends once the action
			// is found and rethrows the lookup's failure on the last try.
			for (int i = 0; transform == null; i++) {
				Ui.settle();
				try {
					transform = Ui.editorAction(projectEditor, project.getElementById("sv1"), TransformIntoModuleAction.class.getName(),
							project.getElementById(unit));
				} catch (AssertionError notShownYet) {
					// the diagram shows the unit (its edit part, which the menu's actions read) in a later turn
					if (i == 20) {
						throw notShownYet;
					}
				}
			}
			// the wizard opens over the active shell: the workbench window's, as when the user works in its editor
			ui(() -> {
				projectEditor.getSite().getShell().forceActive();
				return null;
			});
			// Waits up to five seconds for a shell to be active before the wizard is started.
			for (int i = 0; i < 50 && ui(Display.getDefault()::getActiveShell) == null; i++) {
				Thread.sleep(100);
			}
			Set<Shell> before = Ui.shells();
			Ui.async(transform::run);
			Shell wizard = Ui.newShell(before);
			Button finish = Ui.button(wizard, "Finish");
			// Waits up to ten seconds for Finish to become enabled before pressing it.
			for (int i = 0; i < 100 && !ui(finish::isEnabled); i++) {
				Thread.sleep(100);
			}
			Ui.press(finish);
			// Waits up to thirty seconds for the wizard to close, so the transform is done before
			// the next unit or the caller's checks.
			for (int i = 0; i < 300 && !ui(wizard::isDisposed); i++) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * After both transforms no link goes to a vanished id; the outside links go to the module instance units and name
	 * the input collectors' parameters; each module's input collector joins the moved unit (in the module's ContentUnits,
	 * OperationUnits), whose exits go to the OK and KO collectors, not outside, the instance's OK link giving the OK
	 * collector's parameter (as TransformInto*ModuleCommand write them). Generated from the editor and served, the page
	 * shows the row of the index unit's link in the content module's data unit, and the entry unit's form creates the
	 * row through the operation module's instance, as before the transform.
	 */
	@Test
	public void transformIntoModuleJoinsTheModulesToTheLinks() throws Exception {
		WebApplicationProject web = WebApplicationProject.create("editorActionsTransform", new File("target/editorActionsTransform"));
		IWebProject project = Ui.model(web.project);
		WebProjectEditor projectEditor = Ui.openWebProject(web.project);
		try {
			transform(projectEditor, project);
			// Every link, OK link and KO link must name an existing id; a target left at a
			// vanished id fails with the link's id and target as the message.
			for (IMFElement link : project.<IMFElement> selectElements("//*[self::Link or self::OKLink or self::KOLink]")) {
				assertNotNull(link.valueOf("@id") + " goes to " + link.valueOf("@to"), project.getElementById(link.valueOf("@to")));
			}
			// ln1 now ends at the module instance unit, whose moduleId leads to the content
			// module.
			IMFElement contentInstance = project.getElementById(project.valueOf("id('ln1')/@to"));
			IMFElement content = project.getElementById(contentInstance.valueOf("@moduleId"));
			String icp = content.valueOf(".//InputCollectorParameter/@id"), dau = content.valueOf("ContentUnits/DataUnit/@id");
			// ../../@id reads the instance's grandparent, which must be page1, and the module's
			// element name must be ContentModule.
			assertEquals("page1 ContentModule", contentInstance.valueOf("../../@id") + " " + content.getQName().getName());
			// The outside link keeps its source inu1[].att1 and now feeds the content module's
			// input collector parameter.
			assertEquals("inu1[].att1 " + icp, project.valueOf("concat(id('ln1')/LinkParameter/@source, ' ', id('ln1')/LinkParameter/@target)"));
			// The input collector's link must go to the moved data unit and carry the collector's
			// parameter into the unit's key condition, written as unitId.conditionId.
			assertEquals(dau + " " + icp + " " + dau + "." + content.valueOf(".//KeyCondition/@id"),
					joins(content.selectSingleElement(".//InputCollectorUnit/Link")));
			IMFElement instance = project.getElementById(project.valueOf("id('ln2')/@to"));
			IMFElement operation = project.getElementById(instance.valueOf("@moduleId"));
			String cru = operation.valueOf("OperationUnits/CreateUnit/@id"), ocp = operation.valueOf(".//OutputCollectorParameter/@id");
			icp = operation.valueOf(".//InputCollectorParameter/@id");
			assertEquals("sv1 OperationModule", instance.valueOf("../../@id") + " " + operation.getQName().getName());
			// ln2 goes to the operation module's instance and carries enu1.fld1 into the
			// instance's input parameter, written as instanceId.parameterId.
			assertEquals(instance.valueOf("@id") + " enu1.fld1 " + instance.valueOf("@id") + "." + icp, joins(project.getElementById("ln2")));
			assertEquals(cru + " " + icp + " " + cru + ".att2", joins(operation.selectSingleElement(".//InputCollectorUnit/*[@to]")));
			// The create unit's OK link goes to the OK collector and passes cru.att1Array into the
			// output collector parameter.
			assertEquals(operation.valueOf(".//OKCollectorUnit/@id") + " " + cru + ".att1Array " + ocp,
					joins(operation.selectSingleElement(".//CreateUnit/OKLink[LinkParameter/@target = '" + ocp + "']")));
			assertEquals(1, operation.selectElements(".//CreateUnit/KOLink[@to = ancestor::OperationModule//KOCollectorUnit/@id]").size());
			// The instance's own OK link returns to page1 and reads the output collector
			// parameter.
			assertEquals("page1 " + ocp, instance.valueOf("concat(OKLink/@to, ' ', OKLink/LinkParameter/@source)"));
			// No link inside a module view may still point at page1, so the moved units' exits end
			// at the collectors.
			assertEquals(0, project.selectElements("//ModuleView//*[@to = 'page1']").size());
			WebApplicationProject.generate(projectEditor);
			// The database connection comes from environment variables; an unset one is passed on
			// as null.
			String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
			try (GeneratedApplication application = new GeneratedApplication(web.output)) {
				// Creates the table with two rows, pen and ink; finally drops it, so a failed
				// request does not leave the table for the next run.
				application.sql(url, user, password, "CREATE TABLE " + web.table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50))",
						"INSERT INTO " + web.table + " VALUES (1, 'pen'), (2, 'ink')");
				try {
					URI base = URI.create(application.serve() + "/");
					String page = send(application, HttpRequest.newBuilder(base.resolve("page_page1.do")).build());
					// Takes the first href after the ink row's cell, which is the index unit's
					// link for that row, and turns the HTML-escaped &amp; back into & before
					// resolving it.
					String details = page.substring(page.indexOf("<td>ink</td>")).split("href=\"")[1].split("\"")[0].replace("&amp;", "&");
					assertTrue(page, send(application, HttpRequest.newBuilder(base.resolve(details)).build()).contains("<th>name</th><td>ink</td>"));
					// Posts fld1=cap as if the form's Create button for link ln2 were pressed; the
					// page reached after the redirects must list cap, created through the
					// operation module's instance.
					HttpRequest create = HttpRequest.newBuilder(base.resolve("form_page1.do")).header("Content-Type", "application/x-www-form-urlencoded")
							.POST(HttpRequest.BodyPublishers.ofString("fld1=cap&link=ln2&button%3Aln2=Create")).build();
					assertTrue(send(application, create).contains("<td>cap</td>"));
				} finally {
					application.sql(url, user, password, "DROP TABLE " + web.table);
				}
			}
		} finally {
			Ui.close(projectEditor);
		}
	}

	/** The body of the page the request ends at, after its redirects. */
	static String send(GeneratedApplication application, HttpRequest request) throws Exception {
		HttpResponse<String> response = application.client().send(request, HttpResponse.BodyHandlers.ofString());
		String next = response.headers().firstValue("Location").orElse(null);
		// Follows a Location header by resolving it against the current URI and sending again; any
		// response without one ends the chain, whatever its status.
		return next == null ? response.body() : send(application, HttpRequest.newBuilder(request.uri().resolve(next)).build());
	}

	/** The link's target, its parameter's source and target. */
	static String joins(IMFElement link) {
		// For a link to x whose parameter maps p to q, returns "x p q"; a link without a parameter
		// leaves those two parts empty.
		return link.valueOf("concat(@to, ' ', LinkParameter/@source, ' ', LinkParameter/@target)");
	}

	/** Convert Unit turns the Stock page's data unit into an index unit: the link to it goes to the new unit. */
	@Test
	public void convertUnitKeepsTheIncomingLink() throws Exception {
		Set<Shell> before = Ui.shells();
		// The action runs without waiting, since its type dialog blocks until answered from this
		// thread.
		Ui.async(action("com.cyderex.ide.ui.actions.ConvertToAnotherUnitAction", "dau3")::run);
		Shell dialog = Ui.newShell(before);
		ui(() -> {
			Table types = Ui.find(dialog, Table.class).get(0);
			for (TableItem type : types.getItems()) {
				// Each item whose text starts with Index is selected, with a Selection event sent
				// so the dialog notices; the last such item stays selected.
				if (type.getText().startsWith("Index")) {
					types.setSelection(type);
					types.notifyListeners(SWT.Selection, new Event());
				}
			}
			return null;
		});
		Ui.press(Ui.button(dialog, "OK"));
		Ui.settle();
		// dau3 is gone, and ln3's target, found through id(), must be an IndexUnit still named
		// Item.
		assertNull(model.getElementById("dau3"));
		assertEquals("IndexUnit Item", model.valueOf("concat(name(id(id('ln3')/@to)), ' ', id(id('ln3')/@to)/@name)"));
	}

	@Test
	public void synchronizeReportWritesThePageReport() throws Exception {
		// the Reports sub-menu's action, as the site view editor's menu contributor makes it for a top-level Reports page
		SynchronizeReportAction synchronize = ui(() -> new SynchronizeReportAction(editor.getEditor(model.getElementById("sv1"))));
		// The page is set directly, as the menu contributor would set it, because the action is
		// built here rather than taken from the menu.
		synchronize.setPage((IPage) model.getElementById("page2"));
		Set<Shell> before = Ui.shells();
		Ui.async(synchronize::run);
		// New Report, New Sample Data Source: Yes; Report Synchronization (the report to compile in iReport): OK
		for (String button : new String[] { "Yes", "Yes", "OK" }) {
			Shell dialog = Ui.newShell(before);
			// Each dialog answered is added to the set, so the next lookup finds the following
			// dialog rather than the one just answered.
			before.add(dialog);
			Ui.press(Ui.button(dialog, button));
		}
		IFile report = WebProjectTest.webProject("editorActions").getFile("WebContent/WEB-INF/descr/Sales.jrxml");
		assertTrue(report.exists());
		// The report is read as UTF-8 and must be a JasperReports document named after the Sales
		// page; a sample data file must be written next to it.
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
		// With true, resolve returns the URL of the topic document alone, so the page can be
		// fetched over HTTP without a browser.
		URL page = PlatformUI.getWorkbench().getHelpSystem().resolve(topic, true);
		HttpClient client = HttpClient.newHttpClient();
		String shown = client.send(HttpRequest.newBuilder(page.toURI()).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(shown, shown.contains("<h1>Page</h1>"));
		// The help window address is built on the same host and port, with the topic as its query;
		// status 200 shows the server serves that window.
		URI window = new URI("http", null, page.getHost(), page.getPort(), "/help/index.jsp", "topic=" + topic, null);
		assertEquals(200, client.send(HttpRequest.newBuilder(window).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// Closes the dialog in which the workbench reports it has no browser, so it does not stay
		// open for later tests.
		Ui.closeDialogs();
	}
}
