/*
 * A single JUnit test that generates a project from a model edited by string replacement, serves
 * it through GeneratedApplication, and checks over HTTP that each chain of units picks the
 * expected product row. A table is created in the database given by environment variables before
 * serving and dropped afterwards, whatever the outcome. A daemon thread plays an SMTP server on a
 * loopback socket and records everything it receives, which the test reads back after the mail
 * operation.
 */
package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A generated project whose site view holds units of com.cyderex.units.controlflow, module, utility
 * as a user adds and links them, run behind the runtime's licence check: a query with a parameter, its row's value
 * the condition of a selector, whose values choose a data unit's record, in a page; a parameter collector's value
 * written by an Excel unit into a saved workbook, read back by another and passed to that selector through its OK
 * link; in another page, a time unit's timestamp the input of a script, whose output is the variable of a math unit,
 * whose result is a data unit's key; a mail sent through the project's SMTP server (its generated descriptor) to a catcher on
 * 127.0.0.1; a module instance of an operation module whose input collector's value an is not null unit passes to its OK
 * collector, the instance's OK link to a data unit's key, else ends in its KO collector. The application is served over HTTP.
 */
public class GeneratedUtilityUnitsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written by the catcher thread and read by the test thread; StringBuffer's synchronized
	 * methods guard both.
	 */
	private final StringBuffer mail = new StringBuffer();

	@Test
	public void generatedUnitsRunAsTheirServicesReadThem() throws Exception {
		// Port 0 gives a free port; closing the socket at the end of the try makes the catcher's
		// accept throw, ending its thread.
		try (ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			Thread catcher = new Thread(() -> serve(smtp));
			// A daemon thread cannot keep the JVM running if the socket stays open.
			catcher.setDaemon(true);
			catcher.start();
			// The SMTP server entry carries the catcher's actual port, so the generated descriptor
			// sends mail to this test.
			WebApplicationProject web = WebApplicationProject.create("genUnits", tmp.newFolder("local"), model -> model
					.replace("<ServiceDataProviders/>", "<ServiceDataProviders><SMTPServer id='smtp1' name='Mail' url='127.0.0.1' port='"
							+ smtp.getLocalPort() + "' defaultFrom='app@example.org'/></ServiceDataProviders>")
					.replace("</Page><OperationUnits>", "</Page><Page id='page2' name='Units'><ContentUnits>"
							+ "<QueryUnit id='qru1' name='Query' database='db1' query='select p.name from com.cyderex.webapp.Product p where p.oid = :oid'>"
							+ "<QueryInput id='qin1' name='oid' type='integer' required='true'/><QueryOutput id='qout1' name='name'/>"
							+ link("Link", "ln11", "slu1", "qru1.qout1", "slu1.acond1") + "</QueryUnit>"
							+ "<SelectorUnit id='slu1' name='Selector' entity='ent1'><Selector id='su2'><AttributesCondition id='acond1' name='Name' attributes='att2' predicate='eq' implied='false'/></Selector>"
							+ link("Link", "ln12", "dau2", "slu1.att1Array", "dau2.kcond2") + "</SelectorUnit>"
							+ "<DataUnit id='dau2' name='Found' entity='ent1'><Selector id='su3'><KeyCondition id='kcond2' name='Key' predicate='in' implied='false'/></Selector></DataUnit>"
							+ "</ContentUnits></Page><Page id='page3' name='Clock'><ContentUnits>"
							+ "<TimeUnit id='tmu1' name='Time'>" + link("Link", "ln13", "spu1", "tmu1.timeStamp", "spu1.sin1") + "</TimeUnit>"
							+ "<ScriptUnit id='spu1' name='Script' text='[oid: t instanceof java.util.Date ? 2 : 0]'><ScriptInput id='sin1' name='t'/><ScriptOutput id='sout1' name='oid'/>"
							+ link("Link", "ln14", "mtu1", "spu1.result.oid", "mtu1.mtv1") + "</ScriptUnit>"
							+ "<MathUnit id='mtu1' name='Math' defaultExpression='x * 3 - 4' resultType='integer'><MathVariable id='mtv1' name='x'/>" + link("Link", "ln15", "dau3", "mtu1.result", "dau3.kcond3") + "</MathUnit>"
							+ "<DataUnit id='dau3' name='Chosen' entity='ent1'><Selector id='su4'><KeyCondition id='kcond3' name='Key' predicate='in' implied='false'/></Selector></DataUnit>"
							+ "</ContentUnits></Page><Page id='page4' name='Picked'><ContentUnits><DataUnit id='dau4' name='Picked' entity='ent1'><Selector id='su5'>"
							+ "<KeyCondition id='kcond4' name='Key' predicate='in' implied='false'/></Selector></DataUnit></ContentUnits></Page><OperationUnits>"
							+ "<ParameterCollectorUnit id='pcu1' name='Collect'><CollectorParameter id='cpa1' name='word'/>" + link("OKLink", "oln11", "exu1", "cpa1", "exu1.cel1") + "</ParameterCollectorUnit>"
							+ "<ExcelUnit id='exu1' name='Write' mode='write' sourceType='blob'><CellInfo id='cel1' name='Words' column='A' rows='1'/>" + link("OKLink", "oln12", "exu2", "exu1.excel", "exu2.blob") + "</ExcelUnit>"
							+ "<ExcelUnit id='exu2' name='Read' mode='read' sourceType='blob'><CellInfo id='cel2' name='Words' column='A' rows='1'/>" + link("OKLink", "oln13", "page2", "exu2.cel2Array", "slu1.acond1") + "</ExcelUnit>"
							+ "<MailUnit id='mlu1' name='Mail' smtpServer='smtp1' subject='Stock' body='Ink is in'><OKLink id='oln19' name='Sent' to='page2'/></MailUnit>"
							+ "<ModuleInstanceUnit id='miu1' name='Stock' moduleId='om1'>" + link("OKLink", "oln14", "page4", "ocp1", "dau4.kcond4")
							+ "<KOLink id='kln14' name='KO' to='page3'/></ModuleInstanceUnit>")
					.replace("</SiteView>", "</SiteView><ModuleView id='mv1' name='Modules'><OperationModule id='om1' name='Stock'><OperationUnits>"
							+ "<InputCollectorUnit id='icu1' name='In'><InputCollectorParameter id='icp1' name='word'/>" + link("Link", "ln16", "inn1", "icp1", "inn1.isnotnull") + "</InputCollectorUnit>"
							+ "<IsNotNullUnit id='inn1' name='Given' emptyStringAsNull='true'>" + link("OKLink", "oln16", "okcu1", "inn1.inputValue", "ocp1") + "<KOLink id='kln16' name='KO' to='kocu1'/></IsNotNullUnit>"
							+ "<OKCollectorUnit id='okcu1' name='Done'><OutputCollectorParameter id='ocp1' name='word'/></OKCollectorUnit><KOCollectorUnit id='kocu1' name='No'/></OperationUnits></OperationModule></ModuleView>"));
			try {
				web.generate();
				// Each value is null when its variable is not set.
				String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
				try (GeneratedApplication application = new GeneratedApplication(web.output)) {
					// Two rows: key 1 is "pen", key 2 is "quill".
					application.sql(url, user, password, "CREATE TABLE " + web.table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50))",
							"INSERT INTO " + web.table + " VALUES (1, 'pen'), (2, 'quill')");
					try {
						String base = application.serve();
						// each request's page shows the product the units chose (the data unit of page2, of page3), else none
						for (String request : new String[] { "/page_page2.do?qru1.qin1=2", "/operation_pcu1.do?cpa1=quill", "/page_page3.do" }) {
							HttpResponse<String> page = get(application, base + request);
							assertTrue(request + ": " + page.statusCode() + page.body(), page.statusCode() == 200 && page.body().contains("quill"));
						}
						// the module instance's OK link shows the product of the key its OK collector gives back, its KO link page3
						String picked = get(application, base + "/operation_miu1.do?miu1.icp1=1").body();
						assertTrue(picked, picked.contains("<title>Picked</title>") && picked.contains("pen"));
						assertTrue(get(application, base + "/operation_miu1.do?miu1.icp1=").body().contains("<title>Clock</title>"));
						assertEquals(200, get(application, base + "/operation_mlu1.do?mlu1.to=ann@example.org").statusCode());
						assertTrue(mail.toString(), mail.indexOf("Subject: Stock") >= 0 && mail.indexOf("Ink is in") >= 0);
					} finally {
						// Runs even when an assertion fails, so the next run finds no table left
						// behind.
						application.sql(url, user, password, "DROP TABLE " + web.table);
					}
				}
			} finally {
				web.close();
			}
		}
	}

	/** The response to a GET of the URL, after the redirect of an operation to its page. */
	private static HttpResponse<String> get(GeneratedApplication application, String url) throws Exception {
		// A 302 is followed by sending a new GET to its Location, recursively, through the same
		// client, so the session cookie goes with it.
		HttpResponse<String> response = application.client().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		return response.statusCode() == 302 ? get(application, response.headers().firstValue("Location").get()) : response;
	}

	/** A link of the unit with one parameter. */
	private static String link(String kind, String id, String to, String source, String target) {
		// Only a plain Link gets type='transport'; OK and KO links do not. For example
		// link("Link", "ln11", "slu1", "qru1.qout1", "slu1.acond1") gives a transport Link named
		// ln11 whose parameter pln11 maps qru1.qout1 to slu1.acond1.
		return "<" + kind + " id='" + id + "' name='" + id + "' to='" + to + "'" + (kind.equals("Link") ? " type='transport'" : "") + "><LinkParameter id='p"
				+ id + "' name='" + id + "' source='" + source + "' target='" + target + "'/></" + kind + ">";
	}

	/** An SMTP catcher: answers each client, keeps what it is sent. */
	private void serve(ServerSocket smtp) {
		try {
			// One client at a time, until the closed socket makes accept throw.
			while (true) {
				try (Socket s = smtp.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream out = s.getOutputStream();
					// The 220 greeting must come first: a client waits for it before sending any
					// command.
					out.write("220 catcher\r\n".getBytes(StandardCharsets.ISO_8859_1));
					boolean data = false;
					for (String line; (line = in.readLine()) != null;) {
						mail.append(line).append('\n');
						// Outside data, DATA gets 354, QUIT gets 221 and any other command 250;
						// inside data, lines get no answer until the lone "." that ends the
						// message, answered 250. Commands are matched case-insensitively, and
						// every line is recorded, commands included.
						String answer = data ? (line.equals(".") ? "250 ok\r\n" : null) : line.toUpperCase().startsWith("DATA") ? "354 go on\r\n"
								: line.toUpperCase().startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n";
						// Data mode starts after a DATA line and ends with the "." line.
						data = data ? !line.equals(".") : line.toUpperCase().startsWith("DATA");
						if (answer != null) {
							out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
							out.flush();
						}
					}
				}
			}
		} catch (Exception closed) {
			// the test is over
		}
	}
}
