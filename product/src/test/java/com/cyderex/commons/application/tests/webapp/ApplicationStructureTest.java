/*
 * Generates a web project whose model is patched with the site views, modules and running profiles
 * of VIEWS, checks that the site view of the non-current profile was not written, then serves the
 * generated application over a seeded table and walks its pages over HTTP. The get helper follows
 * 302 redirects until it reaches a 200 page, and unit cuts out the HTML of one unit so each check
 * looks at a single unit. The table is created after serving starts and dropped in a finally
 * block, so every run leaves the database as it found it.
 */
package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Running profiles: behind the licence check, a project whose Home site view (not the first, of the
 * current running profile; another profile's site view beside it) has a master page, a page holding a content module's
 * instance, a Get unit of a context parameter taken from the URL and an alternative, a landmark area whose default is a
 * sub-area, a URL name, and an instance of a hybrid module (opened by URL, and entered by a link passing a row to its
 * input collector): the generated application runs them.
 */
public class ApplicationStructureTest {

	/**
	 * A fresh folder per run; its "local" subfolder is handed to the project as its local web
	 * application folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The site views (the Home one, of the current profile, and one of another), the context parameter and the modules. */
	private static final String VIEWS = """
			<ContextParameter id='ctp1' name='shopper' type='string' useURL='true'/>
			<SiteView id='sv2' name='Store' homePage='page2' customURLName='store' runningProfiles='prod'>
			<MasterPage id='mpg1' name='Frame'><ContentUnits><INDEX id='inu2' name='Menu'/></ContentUnits></MasterPage>
			<Page id='page2' name='Home' landmark='true'><ContentUnits><ModuleInstanceUnit id='miu1' name='Shelf' moduleId='cm1'/>
			<GetUnit id='gtu1' name='Shopper' contextParameters='shopper'><Link id='ln5' name='Pick' to='dau2' type='transport'>
			<LinkParameter id='lp5' name='oid' source='gtu1.shopper' target='dau2.kcond2'/></Link>
			<Link id='ln10' name='Shelf' to='miu1' type='transport'><LinkParameter id='lp10' name='oid' source='gtu1.shopper' target='icp2'/></Link></GetUnit>
			<DataUnit id='dau2' name='Picked' entity='ent1'><Selector id='su2'><KeyCondition id='kcond2' name='Key' predicate='in' implied='false'/>
			</Selector></DataUnit></ContentUnits><Alternative id='alt1' name='Tabs' defaultPage='page3'>
			<Page id='page3' name='A'><ContentUnits><INDEX id='inu4' name='A'><Link id='ln6' name='To B' to='page4' type='normal'/></INDEX>
			</ContentUnits></Page>
			<Page id='page4' name='B'><ContentUnits><INDEX id='inu5' name='B'/></ContentUnits></Page></Alternative></Page>
			<Area id='area1' name='Admin' landmark='true' defaultArea='area2'><Area id='area2' name='Reports' defaultPage='page5'>
			<Page id='page5' name='Report'><ContentUnits><INDEX id='inu7' name='Tour'><Link id='ln8' name='Tour' to='miu2' type='normal'>
			<LinkParameter id='lp8' name='item' source='inu7[].att1' target='miu2.icp1'/></Link></INDEX></ContentUnits></Page></Area></Area>
			<OperationUnits><ModuleInstanceUnit id='miu2' name='Wizard' moduleId='hm1'/></OperationUnits></SiteView>
			<SiteView id='sv3' name='Probe' homePage='page7' runningProfiles='test'><Page id='page7' name='Probe'><ContentUnits/></Page></SiteView>
			<ModuleView id='mv2' name='Inner'><HybridModule id='hm2' name='Inner'><OperationUnits><InputCollectorUnit id='icu3' name='Enter'><InputCollectorParameter id='icp3' name='item'/>
			<Link id='ln12' name='Go' to='dau10' type='normal'><LinkParameter id='lp12' name='item' source='icp3' target='dau10.kcond10'/></Link></InputCollectorUnit></OperationUnits><Page id='page9' name='Inner'>
			<ContentUnits><DataUnit id='dau10' name='Inner' entity='ent1'><Selector id='su10'><KeyCondition id='kcond10' name='Key' predicate='in' implied='false'/></Selector></DataUnit></ContentUnits></Page></HybridModule></ModuleView>
			<ModuleView id='mv1' name='Modules'><ContentModule id='cm1' name='Shelf'><ContentUnits><INDEX id='inu3' name='Shelf'/><InputCollectorUnit id='icu2' name='Oid'>
			<InputCollectorParameter id='icp2' name='oid'/><Link id='ln11' name='Show' to='dau9' type='transport'><LinkParameter id='lp11' name='oid' source='icp2' target='dau9.kcond9'/></Link>
			</InputCollectorUnit><DataUnit id='dau9' name='Shown' entity='ent1'><Selector id='su9'><KeyCondition id='kcond9' name='Key' predicate='in' implied='false'/></Selector></DataUnit></ContentUnits>
			</ContentModule><HybridModule id='hm1' name='Wizard'><OperationUnits><InputCollectorUnit id='icu1' name='Enter'><InputCollectorParameter id='icp1' name='item' value='1'/>
			<Link id='ln9' name='Go' to='dau8' type='normal'><LinkParameter id='lp9' name='item' source='icp1' target='dau8.kcond8'/></Link></InputCollectorUnit>
			<ModuleInstanceUnit id='miu3' name='Inner' moduleId='hm2'/></OperationUnits><Page id='page6' name='Step'><ContentUnits><INDEX id='inu6' name='Step'>
			<Link id='ln7' name='Next' to='page8' type='normal'/></INDEX></ContentUnits></Page><Page id='page8' name='Next'><ContentUnits><DataUnit id='dau8' name='Chosen' entity='ent1'>
			<Selector id='su8'><KeyCondition id='kcond8' name='Key' predicate='in' implied='false'/></Selector></DataUnit></ContentUnits></Page></HybridModule></ModuleView></WebModel>""".replace("<INDEX", "<IndexUnit entity='ent1' displayAttributes='att2'").replace("INDEX>", "IndexUnit>");

	@Test
	public void modulesMasterPagesAlternativesNavigationAndProfilesReachTheApplication() throws Exception {
		// The lambda rewrites the model text. It makes sv2 the home site view and swaps the
		// closing WebModel tag for VIEWS, which ends with its own closing tag and whose INDEX
		// shorthand has become IndexUnit over ent1 showing att2. It also declares the profiles
		// prod and test with prod current, so only sv2 (runningProfiles='prod') is generated and
		// sv3 ('test') is not.
		WebApplicationProject web = WebApplicationProject.create("genStructure", tmp.newFolder("local"), model -> model
				.replace("<WebModel ", "<WebModel homeSiteView='sv2' ").replace("</WebModel>", VIEWS)
				.replace("</WebProject>", "<RunningProfiles current='prod'><RunningProfile id='prod' name='prod'/>"
						+ "<RunningProfile id='test' name='test'/></RunningProfiles></WebProject>"));
		// The project is closed even when generation throws; the generated files stay in
		// web.output for the checks below.
		try {
			web.generate();
		} finally {
			web.close();
		}
		// only the current profile's site view is generated
		assertFalse(new File(web.output, "WEB-INF/descr/page7.xml").exists() || new File(web.output, "page7.jsp").exists());
		// Each value is null when its variable is unset; all three are handed to application.sql
		// both to seed and to drop the table.
		String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
		// try-with-resources closes the served application after the table has been dropped in the
		// inner finally.
		try (GeneratedApplication application = new GeneratedApplication(web.output)) {
			String base = application.serve();
			// The expected cells below come from these rows: oid 1 is 'pen' and oid 2 is 'ink'.
			application.sql(url, user, password, "CREATE TABLE " + web.table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50))",
					"INSERT INTO " + web.table + " VALUES (1, 'pen'), (2, 'ink')");
			try {
				// the application opens on the Home site view's home page
				HttpResponse<String> home = application.client().send(HttpRequest.newBuilder(URI.create(base + "/")).build(), BodyHandlers.ofString());
				assertEquals(home.body(), "page2.do", home.headers().firstValue("Location").orElse("").replaceFirst(".*/", ""));
				// its URL name reaches it: the content module's units with their data (the row its input collector is given), the master page's unit, the context
				// parameter of the URL read by the Get unit (the product it names), only the default alternative's unit, the landmarks
				String page = get(application, base + "/store.do?shopper=2");
				// With shopper=2 the Get unit passes 2 to dau2's key condition and to the module
				// instance's icp2, so dau2 and miu1dau9 show 'ink'. The index units list both
				// rows, which is why 'pen' is found. inu4 of the default page3 is present and inu5
				// of page4 is not, and both landmarks appear in order.
				assertTrue(page, unit(page, "miu1inu3").contains("<td>pen</td>") && unit(page, "miu1dau9").contains("<td>ink</td>") && unit(page, "inu2").contains("<td>pen</td>")
						&& unit(page, "dau2").contains("<th>name</th><td>ink</td>") && page.contains("id=\"inu4\"")
						&& !page.contains("id=\"inu5\"") && page.contains("<a href=\"page2.do\">Home</a> <a href=\"area1.do\">Admin</a>"));
				// its link to the other alternative's sub-page shows that one's units only
				assertTrue(page, page.contains("page2.do?changedAlts=alt1_page4&amp;"));
				// changedAlts takes alternativeId_pageId, here alt1 switched to page4, which
				// replaces inu4 by inu5.
				page = get(application, base + "/page2.do?changedAlts=alt1_page4");
				assertTrue(page, page.contains("id=\"inu5\"") && !page.contains("id=\"inu4\""));
				// the landmark area opens on its default sub-area's page, with the master page's unit
				page = get(application, base + "/area1.do");
				// area1 defaults to area2, which defaults to page5 "Report". The master page's
				// inu2 is still rendered, listing 'ink' among its rows.
				assertTrue(page, page.contains("<h1>Report</h1>") && unit(page, "inu2").contains("<td>ink</td>"));
				// its link to the hybrid module's instance passes a row, which the input collector's page shows
				assertTrue(page, unit(page, "inu7").contains("miu2.do?miu2.icp1=2&amp;"));
				// The value 2 reaches icp1, and ln9 passes it to dau8's key condition, so the data
				// unit shows 'ink'.
				page = get(application, base + "/miu2.do?miu2.icp1=2");
				assertTrue(page, unit(page, "dau8").contains("<td>ink</td>"));
				// without one its parameter's value
				assertTrue(unit(get(application, base + "/miu2.do"), "dau8").contains("<td>pen</td>"));
				// the hybrid module's page in the context of its instance (page6_miu2.jsp, its only JSP)
				page = get(application, base + "/page6.do?mc=miu2");
				// its link to the module's next page stays in that context
				assertTrue(page, unit(page, "inu6").contains("<td>ink</td>") && page.contains("page8.do?mc=miu2&amp;"));
				// the instance of the second hybrid module it holds, entered in that context, passes the row to its input collector's page
				assertTrue(unit(get(application, base + "/miu3.do?mc=miu2&miu3.icp3=2"), "dau10").contains("<td>ink</td>"));
			} finally {
				// Runs even when an assertion above fails, so the next run can create the table
				// again.
				application.sql(url, user, password, "DROP TABLE " + web.table);
			}
		}
	}

	/** What the page shows of the unit (its layout's div), else "". */
	private static String unit(String page, String id) {
		// The search includes the quotes, so "inu2" does not match "miu1inu2", and prefixed ids
		// must be passed whole (e.g. "miu1inu3").
		int start = page.indexOf("id=\"" + id + "\"");
		// Returns text from the id attribute up to, but not including, the first "</div>" after
		// it. An absent id gives "", so contains checks fail with the page as their message. If no
		// "</div>" follows, indexOf returns -1 and substring throws.
		return start < 0 ? "" : page.substring(start, page.indexOf("</div>", start));
	}

	/** The page the served application answers for the URL (200), after its redirect if any. */
	private static String get(GeneratedApplication application, String url) throws Exception {
		// The client's response is returned raw, so redirects are handled here and not by the
		// client.
		HttpResponse<String> response = application.client().send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
		if (response.statusCode() == 302) {
			// Recurses with no limit on the number of hops. The Location header must be present,
			// because Optional.get throws NoSuchElementException when it is empty.
			return get(application, response.headers().firstValue("Location").get());
		}
		// Any status other than 302 or 200 fails here, with the body as the message.
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}
}
