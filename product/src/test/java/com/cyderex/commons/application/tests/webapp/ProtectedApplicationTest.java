package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A generated application whose site view is protected, with a secure page, URL protection and the
 * administration area, served behind the licence check: the login of the project's users (its User entity), the
 * refused plain HTTP of the secure page, the control codes of the URLs and the administrator's status page.
 */
public class ProtectedApplicationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpClient client;

	private String base;

	@Test
	public void protectedSecureAndAdministeredApplication() throws Exception {
		String t = "i43_" + Long.toString(System.nanoTime(), 36);
		WebApplicationProject web = WebApplicationProject.create("protectedShop", tmp.newFolder("local"), model -> model
				.replace("<WebProject ", "<WebProject protectURL='true' protectBLOB='true' adminArea='true' adminPath='admin' adminUser='boss' adminPassword='nimda' ")
				.replace("db:column='name'/>", "db:column='name'/><Attribute id='att3' name='picture' type='blob' db:column='picture'/>")
				.replace("</DataModel>", WebApplicationProject.users(t) + "</DataModel>")
				.replace("homePage='page1'>", "homePage='page1' protected='true'>")
				.replace("</Page><OperationUnits>", "</Page><Page id='page3' name='Account' secure='true'/><OperationUnits>"));
		String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
		web.generate();
		try (GeneratedApplication application = new GeneratedApplication(web.output)) {
			application.sql(url, user, password, "CREATE TABLE " + web.table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50), picture VARCHAR(50))", "INSERT INTO "
					+ web.table + " VALUES (1, 'pen', 'att3/logo.txt')");
			application.sql(url, user, password, WebApplicationProject.userTables(t));
			try {
				base = application.serve() + "/";
				client = application.client();
				// the protected page and operation answer the login page, naming the URL they were asked by
				assertTrue(get("page1.do").body().contains("name=\"lastURL\" value=\"/page1.do\""));
				String lastURL = lastURL(post("cru1.do", "cru1.att2=cap").body());
				assertTrue(lastURL, lastURL.startsWith("/cru1.do?cru1.att2=cap&CRC="));
				// a wrong password leaves the operation to the login; the user's own runs it
				String login = "lastURL=" + URLEncoder.encode(lastURL, StandardCharsets.UTF_8) + "&userName=ann&password=";
				assertEquals(lastURL, lastURL(follow(post("login.do", login + "wrong")).body()));
				HttpResponse<String> page = follow(follow(post("login.do", login + "secret")));
				assertTrue(page.body(), page.statusCode() == 200 && page.body().contains("<td>cap</td>"));

				// with URL protection a query without its control code is refused; the page's own links carry theirs
				assertEquals(500, get("page1.do?dau1.kcond1=1").statusCode());
				Matcher link = Pattern.compile("href=\"(page1\\.do\\?dau1\\.kcond1=1[^\"]*&amp;CRC=[^\"]*)\"").matcher(get("page1.do").body());
				assertTrue(link.find());
				page = get(link.group(1).replace("&amp;", "&"));
				assertTrue(page.body(), page.statusCode() == 200 && page.body().contains("<th>name</th><td>pen</td>"));
				// with BLOB protection so does a BLOB's link
				new File(web.output, "upload/att3").mkdirs();
				Files.write(new File(web.output, "upload/att3/logo.txt").toPath(), "A logo".getBytes(StandardCharsets.UTF_8));
				assertEquals(500, get("resources/att3/logo.txt").statusCode());
				link = Pattern.compile("href=\"(resources/\\d+/att3/logo\\.txt)\"").matcher(page.body());
				assertTrue(page.body(), link.find());
				assertEquals("A logo", get(link.group(1)).body());

				// the secure page refuses plain HTTP
				page = get("page3.do");
				assertTrue(page.body(), page.statusCode() == 500 && page.body().contains("secure page"));

				// the administration area asks for its own user, then shows the deployment
				assertFalse(get("admin.do").body().contains("<th>users</th>"));
				assertTrue(post("admin.do", "userName=boss&password=wrong").body().contains("Login failed"));
				page = post("admin.do", "userName=boss&password=nimda");
				assertTrue(page.body(), page.body().contains("<th>users</th><td>1</td>"));
			} finally {
				application.sql(url, user, password, "DROP TABLE " + web.table, "DROP TABLE " + t + "_u", "DROP TABLE " + t + "_g");
			}
		} finally {
			web.close();
		}
	}

	/** The last URL the login page's form sends back. */
	private static String lastURL(String loginPage) {
		Matcher m = Pattern.compile("name=\"lastURL\" value=\"([^\"]*)\"").matcher(loginPage);
		assertTrue(loginPage, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> post(String path, String form) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> follow(HttpResponse<String> redirect) throws Exception {
		assertEquals(redirect.body(), 302, redirect.statusCode());
		return client.send(HttpRequest.newBuilder(URI.create(base).resolve(redirect.headers().firstValue("Location").get())).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
