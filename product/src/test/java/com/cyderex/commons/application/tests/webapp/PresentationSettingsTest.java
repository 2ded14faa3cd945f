package com.cyderex.commons.application.tests.webapp;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.application.tests.ide.WebPropertiesTest;
import com.cyderex.commons.internal.mf.ui.properties.MFTabbedPropertySheetPage;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabDescriptor;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyComposite;
import com.cyderex.commons.mf.ui.internal.views.properties.tabbed.view.TabbedPropertyRegistry;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.ide.ui.i18n.model.WriteProjectBundleOperation;
import com.cyderex.ide.ui.properties.WebMLElementLayoutXMLPropertySection;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageSite;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings and the Layout XML tab: a project with the locales en_US and it (its page Products translated Prodotti, as
 * Localize writes it), a page of the Reports style with its report, an Ajax link, a session timeout and a runtime
 * database other than the modelling one (the same PostgreSQL, its URL naming a schema of its own); generated behind
 * the licence check, the application runs what the project says.
 */
public class PresentationSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SALES = "<Page id='page2' name='Sales' layout:style='Reports'><ContentUnits>"
			+ "<MultiDataUnit id='mdu1' name='Items' entity='ent1' displayAttributes='att2'/></ContentUnits><layout:Grid id='g1'>"
			+ "<layout:Row id='r1'><layout:Cell id='c1'><layout:Unit id='lu1' unitId='mdu1'/></layout:Cell></layout:Row></layout:Grid></Page>";

	private static WebApplicationProject project(String name, File output, String schema) throws Exception {
		String url = System.getenv("TEST_PG_URL");
		return WebApplicationProject.create(name, output, model -> model.replace("<WebProject ", "<WebProject sessionTimeout='5' ")
				.replace("<db:Database id=\"db1\" ", "<db:Database id=\"db1\" runtimeURL='" + url + (url.contains("?") ? "&amp;" : "?")
						+ "currentSchema=" + schema + "' runtimeUsername='" + System.getenv("TEST_PG_USER") + "' runtimePassword='"
						+ System.getenv("TEST_PG_PASSWORD") + "' ")
				.replace("<SiteView id='sv1'", "<Locale id='lcl2' language='it'/><SiteView id='sv1'")
				.replace("</Page><OperationUnits>", "</Page>" + SALES + "<OperationUnits>")
				.replace("<Link id='ln1' name='Details' to='dau1' type='normal'>", "<Link id='ln1' name='Details' to='dau1' type='normal' ajaxEnabled='true'>"));
	}

	@Test
	public void theApplicationRunsTheProjectsLocalesReportAjaxLinkAndSettings() throws Exception {
		String schema = "gen_schema_" + Long.toString(System.nanoTime(), 36);
		WebApplicationProject web = project("genPresentation", tmp.newFolder("local"), schema);
		try {
			new WriteProjectBundleOperation(web.project.getFile("Config/ProjectBundle_it.xml"), Map.of("Products", "Prodotti", "name", "nome")).execute();
			// the report of the Reports page, compiled as iReport compiles it
			File descr = new File(web.project.getLocation().toFile(), "WebContent/WEB-INF/descr");
			descr.mkdirs();
			Files.write(new File(descr, "Sales.jrxml").toPath(), ("<jasperReport xmlns='http://jasperreports.sourceforge.net/jasperreports' name='Sales'"
					+ " language='groovy' pageWidth='200' pageHeight='60' columnWidth='180' leftMargin='10' rightMargin='10' topMargin='10' bottomMargin='10'>"
					+ "<field name='items' class='java.lang.String'><fieldDescription>Items/@dataSize</fieldDescription></field><detail><band height='20'>"
					+ "<textField><reportElement x='0' y='0' width='180' height='20'/><textFieldExpression class='java.lang.String'>"
					+ "<![CDATA[\"Items: \" + $F{items}]]></textFieldExpression></textField></band></detail></jasperReport>").getBytes(StandardCharsets.UTF_8));
			JasperCompileManager.compileReportToFile(new File(descr, "Sales.jrxml").getPath(), new File(descr, "Sales.jasper").getPath());
			web.generate();

			String webXml = new String(Files.readAllBytes(new File(web.output, "WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
			assertTrue(webXml, webXml.contains("<session-timeout>5</session-timeout>") && webXml.contains("<url-pattern>/wr-report/*</url-pattern>"));
			String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
			try (GeneratedApplication application = new GeneratedApplication(web.output)) {
				// the table only in the runtime database's schema
				application.sql(url, user, password, "CREATE SCHEMA " + schema, "CREATE TABLE " + schema + "." + web.table
						+ " (oid INTEGER PRIMARY KEY, name VARCHAR(50))", "INSERT INTO " + schema + "." + web.table + " VALUES (1, 'pen'), (2, 'ink')");
				try {
					String rows = application.page("page1", new HashMap<String, String>()).get("inu1").toString();
					assertTrue(rows, rows.contains("pen") && rows.contains("ink"));
					String base = application.serve();
					// the page's title, its unit's and its attribute's in the request's language
					String italian = get(application, base + "/page_page1.do", "it", BodyHandlers.ofString()).body();
					assertTrue(italian, italian.contains("<title>Prodotti</title>") && italian.contains("<h2>Prodotti</h2>") && italian.contains("<th>nome</th>"));
					// the page's Ajax link answers the page's partial: its units, the chosen product's details
					String page = get(application, base + "/page_page1.do", "en", BodyHandlers.ofString()).body();
					Matcher ajax = Pattern.compile("href=\"([^\"]*ajax=true[^\"]*)\"").matcher(page);
					assertTrue(page, page.contains("<title>Products</title>") && ajax.find());
					String partial = get(application, base + "/" + ajax.group(1).replace("&amp;", "&"), "en", BodyHandlers.ofString()).body();
					assertTrue(partial, partial.contains("<th>name</th><td>pen</td>") && !partial.contains("<html"));
					// the report page sends the browser to its report, a PDF of the page's data
					HttpResponse<String> report = get(application, base + "/page_page2.do", "en", BodyHandlers.ofString());
					String location = report.headers().firstValue("Location").orElse(report.body());
					HttpResponse<byte[]> pdf = get(application, URI.create(base + "/page_page2.do").resolve(location).toString(), "en", BodyHandlers.ofByteArray());
					assertEquals(location, "application/pdf", pdf.headers().firstValue("Content-Type").orElse(null));
					assertTrue(new PdfTextExtractor(new PdfReader(pdf.body())).getTextFromPage(1).contains("Items: 2"));
				} finally {
					application.sql(url, user, password, "DROP SCHEMA " + schema + " CASCADE");
				}
			}
		} finally {
			web.close();
		}
	}

	@Test
	public void theLayoutXMLTabOfASelectedUnitShowsItsLayoutXML() throws Exception {
		WebApplicationProject web = project("layoutXML", tmp.newFolder("layout"), "none");
		try {
			IMFRootElement root = WebApplicationProject.registerBehindCheck(web.modelFile());
			StructuredSelection selection = new StructuredSelection(new AbstractTreeEditPart(root.getElementById("lu1")) {
			});
			StyledText text = ui(() -> {
				Shell shell = new Shell(Display.getCurrent());
				MFTabbedPropertySheetPage page = new MFTabbedPropertySheetPage(() -> WebPropertiesTest.WEB_EDITOR, new CommandStack());
				// a page of the Properties view, whose site the XML sections' find action needs
				page.init(new PageSite(((IViewPart) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROP_SHEET)).getViewSite()));
				page.createControl(shell);
				page.selectionChanged(null, selection);
				List<TabDescriptor> tabs = new ArrayList<TabDescriptor>(TabbedPropertyRegistry.read(WebPropertiesTest.WEB_EDITOR).getTabs(null, selection).keySet());
				for (int i = 0; i < tabs.size(); i++) {
					if ("xml".equals(tabs.get(i).getId())) {
						((TabbedPropertyComposite) page.getControl()).getList().select(i, true);
					}
				}
				ISection section = page.getCurrentTab().getSections()[0];
				assertTrue(section.toString(), section instanceof WebMLElementLayoutXMLPropertySection);
				Composite controls = (Composite) page.getControl();
				button(controls, "Show Layout XML...").notifyListeners(SWT.Selection, new Event());
				return find(controls, StyledText.class);
			});
			String xml = null;
			for (int i = 0; i < 120 && (xml == null || xml.isEmpty() || xml.startsWith("Computing")); i++) {
				Thread.sleep(500);
				xml = ui(() -> text.getText());
			}
			ui(() -> {
				text.getShell().dispose();
				return null;
			});
			assertTrue(xml, xml.contains("unitId=\"mdu1\"") && xml.contains("unitTagName=\"MultiDataUnit\"") && xml.contains("name=\"Items\""));
		} finally {
			web.close();
		}
	}

	private static <T> HttpResponse<T> get(GeneratedApplication application, String url, String language, BodyHandler<T> body) throws Exception {
		return application.client().send(HttpRequest.newBuilder(URI.create(url)).header("Accept-Language", language).build(), body);
	}

	private static Button button(Composite parent, String label) {
		for (Control control : parent.getChildren()) {
			Button found = control instanceof Button && label.equals(((Button) control).getText()) ? (Button) control
					: control instanceof Composite ? button((Composite) control, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T find(Composite parent, Class<T> type) {
		for (Control control : parent.getChildren()) {
			Object found = type.isInstance(control) ? control : control instanceof Composite ? find((Composite) control, type) : null;
			if (found != null) {
				return type.cast(found);
			}
		}
		return null;
	}
}
