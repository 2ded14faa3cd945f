package com.cyderex.commons.application.tests.webapp;

import static com.cyderex.commons.application.tests.WorkbenchPartsTest.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.cyderex.commons.application.tests.ide.WebProjectTest;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFModelResourcesInfo;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.GenerateSelectedElementsDropDownAction;
import com.cyderex.ide.ui.jobs.GenerateWebAppJob;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * A web project of the generation tests, made the way the new web project wizard makes it, with the README's
 * PostgreSQL database (TEST_PG_*): an entity Product mapped to a table of its own; a site view whose page shows the
 * products in an index unit and the chosen one in a data unit, with an entry unit whose link runs a create unit, which
 * adds a product and goes back to the page with it, and a switch unit (a unit type of com.cyderex.units.controlflow); and the deployment plan "Deploy" (generate the application into
 * the deployment folder, copy the local web application there, pack it as a WAR). And what the tests check of an
 * application that a generation job writes.
 */
public final class WebApplicationProject {

	public final IProject project;

	/** The project's table of products. */
	public final String table;

	/** The project's output folder (its local web application). */
	public final File output;

	private WebApplicationProject(IProject project, String table, File output) {
		this.project = project;
		this.table = table;
		this.output = output;
	}

	/** A new project of that name (an older one is deleted), its output the folder. */
	public static WebApplicationProject create(String name, File output) throws Exception {
		return create(name, output, model -> model);
	}

	/**
	 * The same, the model text of the project's site view, entities and deployment plan then edited by the function
	 * (a generation test's further model elements).
	 */
	public static WebApplicationProject create(String name, File output, UnaryOperator<String> more) throws Exception {
		assumeNotNull(System.getenv("TEST_PG_URL"));
		for (int i = 0; i < 120 && !MFUIPlugin.getDefault().isInitDone(); i++) {
			Thread.sleep(500);
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, true, null);
		}
		String type = null;
		for (Object dbType : DBPlugin.getDefault().getDBConfig().getDBTypes()) {
			type = "org.postgresql.Driver".equals(((IDBType) dbType).getDriverClass()) ? ((IDBType) dbType).getName() : type;
		}
		assertNotNull("no database type of the PostgreSQL driver", type);
		Map<String, Object> db = new HashMap<String, Object>();
		db.put("type", type);
		db.put("name", "shop");
		db.put("url", System.getenv("TEST_PG_URL"));
		db.put("username", System.getenv("TEST_PG_USER"));
		db.put("password", System.getenv("TEST_PG_PASSWORD"));
		WebProjectTest.create(project, db, "en", "US");

		String table = "gen_" + name.toLowerCase() + "_" + Long.toString(System.nanoTime(), 36);
		WebProjectTest.editModel(project, model -> more.apply(model
				.replace("<WebProject ", "<WebProject outputPath='" + output.getPath() + "' ")
				.replace("</DataModel>", "<Entity id='ent1' name='Product' db:database='db1' db:table='" + table + "'>"
						+ "<Attribute id='att1' name='oid' key='true' type='integer' db:column='oid'/>"
						+ "<Attribute id='att2' name='name' type='string' db:column='name'/></Entity></DataModel>")
				.replace("</WebModel>", "<SiteView id='sv1' name='Shop' homePage='page1'><Page id='page1' name='Products'><ContentUnits>"
						+ "<IndexUnit id='inu1' name='Products' entity='ent1' displayAttributes='att2'>"
						+ "<Link id='ln1' name='Details' to='dau1' type='normal'><LinkParameter id='lp1' name='oid' source='inu1[].att1' target='dau1.kcond1'/></Link></IndexUnit>"
						+ "<DataUnit id='dau1' name='Product' entity='ent1'><Selector id='su1'><KeyCondition id='kcond1' name='Key' predicate='in' implied='false'/></Selector></DataUnit>"
						+ "<EntryUnit id='enu1' name='New product'><Field id='fld1' name='name' type='string'/>"
						+ "<Link id='ln2' name='Create' to='cru1' type='normal'><LinkParameter id='lp2' name='name' source='enu1.fld1' target='cru1.att2'/></Link></EntryUnit>"
						+ "</ContentUnits></Page><OperationUnits><CreateUnit id='cru1' name='Create product' entity='ent1'>"
						+ "<OKLink id='oln1' name='OK' to='page1'><LinkParameter id='lp3' name='oid' source='cru1.att1Array' target='dau1.kcond1'/></OKLink>"
						+ "<KOLink id='kln1' name='KO' to='page1'/></CreateUnit><SwitchUnit id='swu1' name='Switch'><Case id='cas1' name='Pen' value='pen'/></SwitchUnit>"
						+ "</OperationUnits></SiteView></WebModel>"
						+ "<DeploymentPlan id='dpl1' name='Deploy' taskOrder='dtk1 dtk2 dtk3'><DeploymentTask id='dtk1' type='Generate Full Web Project'/>"
						+ "<DeploymentTask id='dtk2' type='Copy Local WebApp'/><DeploymentTask id='dtk3' type='WAR' fileName='${project_name}.war'/></DeploymentPlan>")));
		return new WebApplicationProject(project, table, output);
	}

	/** The entities User and Group of the project's users, on the tables "&lt;t&gt;_u" and "&lt;t&gt;_g", whose login the model's _auth.xml reads. */
	public static String users(String t) {
		return "<Entity id='User' name='User' db:database='db1' db:table='" + t + "_u'>"
				+ "<Attribute id='userOID' name='oid' key='true' type='integer' db:column='oid'/><Attribute id='userName' name='userName' type='string' db:column='username'/>"
				+ "<Attribute id='password' name='password' type='password' db:column='password'/></Entity><Entity id='Group' name='Group' db:database='db1' db:table='" + t + "_g'>"
				+ "<Attribute id='groupOID' name='oid' key='true' type='integer' db:column='oid'/></Entity><Relationship id='User2DefaultGroup_DefaultGroup2User' name='DefaultGroup'"
				+ " sourceEntity='User' targetEntity='Group' db:table='" + t + "_u'><RelationshipRole1 id='User2DefaultGroup' name='defaultGroup' maxCard='1'/>"
				+ "<RelationshipRole2 id='DefaultGroup2User' name='users' maxCard='N'><db:JoinColumn name='group_oid' attribute='groupOID'/></RelationshipRole2></Relationship>";
	}

	/** Their tables, with the user "ann" (password "secret") of the group 5. */
	public static String[] userTables(String t) {
		return new String[] { "CREATE TABLE " + t + "_g (oid INTEGER PRIMARY KEY)", "INSERT INTO " + t + "_g VALUES (5)", "CREATE TABLE " + t
				+ "_u (oid INTEGER PRIMARY KEY, username VARCHAR(50), password VARCHAR(50), group_oid INTEGER)", "INSERT INTO " + t + "_u VALUES (9, 'ann', 'secret', 5)" };
	}

	/**
	 * Reads the project's model and registers it under its file, with its edit domain and id provider, as the editor's
	 * createModel does, but without its load check (the model's control value with the licensed configuration, which
	 * refuses without a licence): behind the licence check, as the product's tests read web models.
	 */
	public static IMFRootElement registerBehindCheck(IFile file) throws Exception {
		return registerBehindCheck(file, IWebMLElement.MODEL_ID);
	}

	/** The same for a model of the id (a process: "bpm"), which its editor then opens. */
	public static IMFRootElement registerBehindCheck(IFile file, String modelId) throws Exception {
		MFModelResourcesInfo.ResourcesInfo resources = MFRegistry.getModelPersister(modelId).readModel(file, null);
		IMFRootElement root = resources.rootElement;
		MFPlugin.getDefault().register(file.getFullPath().toString(), root, resources);
		MFUIPlugin.getDefault().createEditDomain(root);
		MFUIPlugin.initIdProvider(root, file.getProject());
		return root;
	}

	public IFile modelFile() {
		return project.getFile("Model.wr");
	}

	/** Opens Model.wr in its editor, the web project editor, as a double click does. */
	public MFMultiEditor openEditor() throws Exception {
		return ui(() -> (MFMultiEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), modelFile()));
	}

	/**
	 * Behind the licence check, the web project editor's "Generate Selection" drop-down, item "Generate Full Web Project"
	 * (GenerateWebProjectAction, which runs GenerateWebAppJob): the application in the output folder.
	 */
	public void generate() throws Exception {
		registerBehindCheck(modelFile());
		generate(openEditor());
	}

	/** The same in the project's open editor, from the model it holds (saved or not). */
	public static void generate(MFMultiEditor projectEditor) throws Exception {
		ui(() -> {
			ActionRegistry actions = (ActionRegistry) projectEditor.getEditor(projectEditor.getInputModel()).getAdapter(ActionRegistry.class);
			IAction generate = actions.getAction(GenerateSelectedElementsDropDownAction.class.getName());
			Menu menu = generate.getMenuCreator().getMenu(projectEditor.getSite().getShell());
			MenuItem full = null;
			for (MenuItem item : menu.getItems()) {
				full = "Generate Full Web Project".equals(item.getText()) ? item : full;
			}
			assertNotNull(full);
			full.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Job.getJobManager().join(GenerateWebAppJob.class, null);
	}

	/** Closes the editors and forgets the model. */
	public void close() throws Exception {
		ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return page.closeAllEditors(false);
		});
		IMFRootElement model = MFPlugin.getDefault().getModel(modelFile());
		if (model != null) {
			MFUIPlugin.getDefault().unregister(model);
		}
	}

	/**
	 * What a generation job writes in the folder: the web application, whose runtime (wr-struts.jar, which holds the
	 * licence check ChainHelper, the expiry placeholder left unpatched without a licence) refuses to start; behind that
	 * check, driven as 018's NavigationTest drives pages, its page lists the products of its table and its create
	 * operation adds one; served over HTTP, its page's JSP shows them.
	 */
	public void checkApplication(File dir) throws Exception {
		String webXml = new String(Files.readAllBytes(new File(dir, "WEB-INF/web.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(webXml, webXml.contains("com.cyderex.struts.servlets.WRActionServlet") && webXml.contains("*.do"));
		String strutsConfig = new String(Files.readAllBytes(new File(dir, "WEB-INF/struts-config.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(strutsConfig, strutsConfig.contains("/page_page1") && strutsConfig.contains("/operation_cru1")
				&& strutsConfig.contains("com.cyderex.struts.RTXInitPlugIn") && strutsConfig.contains("WRPropertyMessageResourcesFactory"));
		List<String> descriptors = Arrays.asList(new File(dir, "WEB-INF/descr").list());
		assertTrue(descriptors.toString(), descriptors.containsAll(Arrays.asList("_model.xml", "db1.hibernate.xml", "page1.xml",
				"inu1.xml", "dau1.xml", "enu1.xml", "cru1.xml", "ln1.xml", "ln2.xml", "oln1.xml", "kln1.xml", "swu1.xml")));
		String unit = new String(Files.readAllBytes(new File(dir, "WEB-INF/descr/swu1.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(unit, unit.contains("class=\"com.cyderex.units.controlflow.rtx.SwitchUnitService\"") && unit.contains("<Case value=\"pen\"/>"));
		assertTrue(new File(dir, "page1.jsp").isFile() && new File(dir, "WEB-INF/conf/StrutsLogConfig.properties").isFile());
		try (JarFile runtime = new JarFile(new File(dir, "WEB-INF/lib/wr-struts.jar"))) {
			assertNotNull(runtime.getEntry("com/cyderex/struts/chain/ChainHelper.class"));
		}
		String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
		try (GeneratedApplication application = new GeneratedApplication(dir)) {
			String refusal = application.start();
			assertTrue(refusal, refusal != null && refusal.contains("run-time expired"));
			application.sql(url, user, password, "CREATE TABLE " + table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50))",
					"INSERT INTO " + table + " VALUES (1, 'pen'), (2, 'ink')");
			try {
				Map<String, Object> page = application.page("page1", new HashMap<String, String>());
				assertEquals("/page1.jsp", page.get("forward"));
				assertEquals("[pen, ink]", names(page.get("inu1")));
				Map<String, String> form = new HashMap<String, String>();
				form.put("cru1.att2", "cap");
				assertEquals("/page1.do", application.operation("cru1", form));
				form.clear();
				form.put("dau1.kcond1", "3");
				page = application.page("page1", form);
				assertEquals("[pen, ink, cap]", names(page.get("inu1")));
				assertEquals("cap", ((Map<?, ?>) page.get("dau1")).get("name"));
				// served in Jetty with its JSP engine: the page's JSP lists them
				HttpResponse<String> served = application.client().send(HttpRequest.newBuilder(URI.create(application.serve() + "/page_page1.do")).build(),
						HttpResponse.BodyHandlers.ofString());
				assertEquals(served.body(), 200, served.statusCode());
				assertTrue(served.body(), served.body().contains("pen") && served.body().contains("ink") && served.body().contains("cap"));
			} finally {
				application.sql(url, user, password, "DROP TABLE " + table);
			}
		}
	}

	/** The names of an index unit's rows. */
	private static String names(Object rows) {
		StringBuilder names = new StringBuilder();
		for (Object row : (List<?>) rows) {
			names.append(names.length() == 0 ? "" : ", ").append(((Map<?, ?>) row).get("name"));
		}
		return "[" + names + "]";
	}
}
