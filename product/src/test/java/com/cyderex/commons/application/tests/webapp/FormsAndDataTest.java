/*
 * Adds Person, Contact (a generalization of Person joined on oid) and Mail entities on tables with
 * a per-run prefix, plus a page with an entry unit, an index, multi-data and data units, and a
 * transactional group that creates a contact and then a mail. It checks the shipped rule counts,
 * generates and serves the application, creates and seeds the tables, then posts multipart forms
 * and follows the pages they lead to. The tables are dropped in a finally block, Contact's first
 * because it references Person's.
 */
package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A generated application served behind the licence check, with a page form whose e-mail field has the Mandatory and
 * EMail rules that com.cyderex.units.validation ships, a file BLOB, a transactional operation group (a contact, then a
 * mail whose address column is too short for a long address) and a generalization (Contact extends Person): a failing
 * rule brings the page back with the field's error, a valid form reaches the link's target with its values, the group's
 * failure rolls back its first operation, the data unit links the uploaded file the resource servlet serves, and the
 * index of the sub-entity lists the name it inherits.
 */
public class FormsAndDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formsRulesBlobsGroupsAndGeneralizations() throws Exception {
		// A one-element array lets the model lambda assign the prefix that the SQL below reuses.
		String[] t = new String[1];
		WebApplicationProject web = WebApplicationProject.create("formsData", tmp.newFolder("local"), model -> {
			// System.nanoTime in base 36 gives each run its own prefix, so tables left by another
			// run do not clash.
			t[0] = "gen_fd_" + Long.toString(System.nanoTime(), 36);
			// cru2's OK link passes the new contact's e-mail to cru3 as the mail address, and both
			// KO links return to page2.
			return model.replace("</DataModel>", "<Entity id='ent2' name='Person' db:database='db1' db:table='" + t[0] + "_p'>"
					+ "<Attribute id='att3' name='oid' key='true' type='integer' db:column='oid'/><Attribute id='att4' name='name' type='string' db:column='name'/></Entity>"
					+ "<Entity id='ent3' name='Contact' db:database='db1' db:table='" + t[0] + "_c'><Generalization superEntity='ent2'><db:JoinColumn name='oid'/></Generalization>"
					+ "<Attribute id='att5' name='email' type='string' db:column='email'/><Attribute id='att6' name='picture' type='blob' db:column='picture'/></Entity>"
					+ "<Entity id='ent4' name='Mail' db:database='db1' db:table='" + t[0] + "_m'><Attribute id='att7' name='oid' key='true' type='integer' db:column='oid'/>"
					+ "<Attribute id='att8' name='address' type='string' db:column='address'/></Entity></DataModel>")
				.replace("</SiteView></WebModel>", "<Page id='page2' name='Contacts'><ContentUnits><EntryUnit id='enu2' name='New contact'>"
					+ "<Field id='fld2' name='email' type='string'><VRules><Mandatory id='mnd1' name='Mandatory1'/><EMail id='eml1' name='EMail1'/></VRules></Field>"
					+ "<Field id='fld3' name='picture' type='blob'/><Link id='ln3' name='Add' to='cru2' type='normal' validate='true'>"
					+ "<LinkParameter id='lp4' name='email' source='enu2.fld2' target='cru2.att5'/><LinkParameter id='lp5' name='picture' source='enu2.fld3' target='cru2.att6'/></Link></EntryUnit>"
					+ "<IndexUnit id='inu2' name='Contacts' entity='ent3' displayAttributes='att4 att5'><Link id='ln4' name='Show' to='dau2' type='normal'>"
					+ "<LinkParameter id='lp7' name='oid' source='inu2[].att3' target='dau2.kcond2'/></Link></IndexUnit>"
					+ "<MultiDataUnit id='mdu2' name='Pictures' entity='ent3' displayAttributes='att6'/>"
					+ "<DataUnit id='dau2' name='Contact' entity='ent3' displayAttributes='att5 att6'><Selector id='su2'><KeyCondition id='kcond2' name='Key' predicate='in' implied='false'/></Selector></DataUnit>"
					+ "</ContentUnits></Page><OperationGroup id='og1' name='Operation Group 1' transaction='true'><OperationUnits>"
					+ "<CreateUnit id='cru2' name='Create contact' entity='ent3'><OKLink id='oln2' name='OK' to='cru3'><LinkParameter id='lp6' name='address' source='cru2.att5Array' target='cru3.att8'/></OKLink>"
					+ "<KOLink id='kln2' name='KO' to='page2'/></CreateUnit><CreateUnit id='cru3' name='Create mail' entity='ent4'><OKLink id='oln3' name='OK' to='page2'/>"
					+ "<KOLink id='kln3' name='KO' to='page2'/></CreateUnit></OperationUnits></OperationGroup></SiteView></WebModel>");
		});
		try {
			// what Add Validation Rule offers a field and an entry unit: the rules shipped, one per rule service of the runtime
			assertEquals(11, ComponentsCore.getDefault().findValidationRules(new ValidationSearchCriteria(IValidationRule.Type.Value.SINGLE_FIELD, null)).size());
			assertEquals(2, ComponentsCore.getDefault().findValidationRules(new ValidationSearchCriteria(IValidationRule.Type.Value.UNIT, "EntryUnit")).size());
			web.generate();
			String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
			try (GeneratedApplication application = new GeneratedApplication(web.output)) {
				application.sql(url, user, password, "CREATE TABLE " + t[0] + "_p (oid INTEGER PRIMARY KEY, name VARCHAR(50))",
						"CREATE TABLE " + t[0] + "_c (oid INTEGER PRIMARY KEY REFERENCES " + t[0] + "_p, email VARCHAR(50), picture VARCHAR(200))",
						"CREATE TABLE " + t[0] + "_m (oid INTEGER PRIMARY KEY, address VARCHAR(10))",
						"INSERT INTO " + t[0] + "_p VALUES (1, 'ann')", "INSERT INTO " + t[0] + "_c VALUES (1, 'ann@example.org', NULL)");
				try {
					String base = application.serve();
					HttpClient http = application.client();
					// the index of the sub-entity lists the name it inherits
					String page = get(http, base + "/page_page2.do").body();
					// The name comes from the Person row through the oid join and precedes the
					// contact's own e-mail.
					assertTrue(page, page.contains("<td>ann</td><td>ann@example.org</td>"));
					// a failing rule: the page again with the field's error, the operation not run
					for (String[] rule : new String[][] {{"", "email is mandatory"}, {"not-an-address", "email is not a valid e-mail address"}}) {
						HttpResponse<String> r = post(http, base, rule[0]);
						assertTrue(r.body(), r.statusCode() == 200 && r.body().contains("<span class=\"error\">" + rule[1] + "</span>")
								&& !r.body().contains("<td>not-an-address</td>"));
					}
					// valid, but the group's mail is too long for its column: the contact created before it is rolled back
					assertEquals(302, post(http, base, "ann.long@example.org").statusCode());
					assertFalse(get(http, base + "/page_page2.do").body().contains("<td>ann.long@example.org</td>"));
					// valid: the link's target creates the contact with its values (its missing name an empty cell), and its
					// multi-data and data units link the picture, which the resource servlet serves
					HttpResponse<String> r = post(http, base, "a@b.it");
					page = get(http, r.headers().firstValue("Location").get()).body();
					// Captures the href of the first link in the new row, which is ln4's link to
					// the data unit dau2.
					Matcher show = Pattern.compile("<td></td><td>a@b.it</td>\\s*<td><a href=\"([^\"]+)\">").matcher(page);
					assertTrue(page, show.find() && page.contains("<tr><td><a href=\"resources/att6/logo.txt\">att6/logo.txt</a></td></tr>"));
					// The href is HTML-escaped, so &amp; is turned back into & before it is
					// requested.
					page = get(http, base + "/" + show.group(1).replace("&amp;", "&")).body();
					assertTrue(page, page.contains("<a href=\"resources/att6/logo.txt\">"));
					// The resource servlet returns exactly the bytes uploaded in the form's
					// picture part.
					assertEquals("A logo", get(http, base + "/resources/att6/logo.txt").body());
				} finally {
					// Contact's table goes first because of its foreign key to Person's.
					application.sql(url, user, password, "DROP TABLE " + t[0] + "_c", "DROP TABLE " + t[0] + "_p", "DROP TABLE " + t[0] + "_m");
				}
			}
		} finally {
			// Closed after the served application, which the inner try-with-resources has already
			// shut down.
			web.close();
		}
	}

	private static HttpResponse<String> get(HttpClient http, String url) throws Exception {
		// Does not follow redirects, so callers see a 302 and its Location.
		return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The entry unit's form (multipart: the e-mail and the picture logo.txt) posted to the page's form action by its link. */
	private static HttpResponse<String> post(HttpClient http, String base, String email) throws Exception {
		// b opens each part: a dashed boundary line, then the start of its disposition header.
		// Each part is b, its quoted name, a blank line, the value and CRLF, and the final
		// "--b0undary--" closes the body.
		String b = "--b0undary\r\nContent-Disposition: form-data; name=";
		// The button:ln3 part names the pressed link ln3, whose validate='true' runs the field
		// rules before the group. fld2 carries the e-mail, and fld3 carries a text/plain file
		// logo.txt holding "A logo".
		return http.send(HttpRequest.newBuilder(URI.create(base + "/form_page2.do")).header("Content-Type", "multipart/form-data; boundary=b0undary")
				.POST(HttpRequest.BodyPublishers.ofString(b + "\"button:ln3\"\r\n\r\nAdd\r\n" + b + "\"fld2\"\r\n\r\n" + email + "\r\n" + b
						+ "\"fld3\"; filename=\"logo.txt\"\r\nContent-Type: text/plain\r\n\r\nA logo\r\n--b0undary--\r\n")).build(), HttpResponse.BodyHandlers.ofString());
	}
}
