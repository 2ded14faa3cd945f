/*
 * End-to-end test that patches a project model, generates the application, creates its table in a
 * database named by environment variables, serves it and drives it over HTTP. A one-shot socket
 * endpoint on a background thread plays the remote service: it captures the document the
 * Request-Response unit posts and answers with a fixed envelope, whose instance the XML In unit
 * then stores. The SOAP calls to the port run after that import, because the list answer is
 * expected to contain the imported row. Nested finally blocks drop the table and close the project
 * whatever fails.
 */
package com.cyderex.commons.application.tests.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Web service units, behind the licence check: a project whose site view exports products with
 * an XML Out unit, posts its document with a Request-Response unit to an endpoint of the test and stores the answer's
 * instance with an XML In unit, and whose service view's port has an echo operation (Solicit, Response), a refused
 * one (Solicit, Error Response) and a list of the products (Solicit, Hierarchical XML Out, Response); generated, then
 * served over HTTP.
 */
public class WebServiceUnitsTest {

	/**
	 * One %s placeholder takes the body, so the same wrapper serves both the endpoint's canned
	 * answer and the test's requests to the port.
	 */
	private static final String ENVELOPE = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>%s</s:Body></s:Envelope>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void portAndWebServiceUnitsRun() throws Exception {
		// Port 0 takes a free port and the backlog is 1; that port is written into the
		// Request-Response unit's endpointURL below.
		try (ServerSocket endpoint = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			WebApplicationProject web = WebApplicationProject.create("genWebServices", tmp.newFolder("local"), model -> model.replace("</OperationUnits></SiteView>",
					"<XMLOutUnit id='xou1' name='Export' entity='ent1'><Selector id='su2'><KeyCondition id='kcond2' name='Keys' predicate='in' implied='false'/></Selector>"
							+ "<OKLink id='oln2' name='OK' to='rru1'><LinkParameter id='lp4' name='document' source='xou1.xmlDocument' target='rru1.inputDocument'/></OKLink></XMLOutUnit>"
							+ "<RequestResponseUnit id='rru1' name='Post' endpointURL='http://127.0.0.1:" + endpoint.getLocalPort() + "/ws' method='put' nsURI='urn:test'>"
							+ "<OKLink id='oln3' name='OK' to='xiu1'><LinkParameter id='lp5' name='answer' source='rru1.xmlDocument' target='xiu1.input'/></OKLink></RequestResponseUnit>"
							+ "<XMLInUnit id='xiu1' name='Import' entity='ent1'><OKLink id='oln4' name='OK' to='page1'/></XMLInUnit>"
							+ "</OperationUnits></SiteView><ServiceView id='svw1' name='Services'><Port id='pt1' name='Shop'><OperationUnits>"
							+ "<SolicitUnit id='sou1' name='Echo' operation='echo' nsURI='urn:shop'><SolicitParameter id='sop1' name='item'/>"
							+ "<OKLink id='oln5' name='OK' to='rpu1'><LinkParameter id='lp6' name='item' source='sou1.map.sop1' target='rpu1.rpp1'/></OKLink></SolicitUnit>"
							+ "<ResponseUnit id='rpu1' name='Echoed' operation='echoResponse' nsURI='urn:shop'><ResponseParameter id='rpp1' name='item'/></ResponseUnit>"
							+ "<SolicitUnit id='sou2' name='Refuse' operation='refuse' nsURI='urn:shop'><SolicitParameter id='sop2' name='reason'/>"
							+ "<OKLink id='oln6' name='OK' to='eru1'><LinkParameter id='lp7' name='reason' source='sou2.map.sop2' target='eru1.erp1'/></OKLink></SolicitUnit>"
							+ "<ErrorResponseUnit id='eru1' name='Refused'><ErrorResponseParameter id='erp1' name='reason'/></ErrorResponseUnit>"
							+ "<SolicitUnit id='sou3' name='List' operation='list' nsURI='urn:shop'><OKLink id='oln7' name='OK' to='hxou1'/></SolicitUnit>"
							+ "<HierarchicalXMLOutUnit id='hxou1' name='Products' entity='ent1'><OKLink id='oln8' name='OK' to='rpu2'>"
							+ "<LinkParameter id='lp8' name='document' source='hxou1.xmlDocument' target='rpu2.soapEnvelope'/></OKLink></HierarchicalXMLOutUnit>"
							+ "<ResponseUnit id='rpu2' name='Listed' operation='listResponse' nsURI='urn:shop'/>"
							+ "</OperationUnits></Port></ServiceView>"));
			// The endpoint must run on another thread: the request at the xou1 step waits for the
			// Post unit's answer, so serving it on the test thread would block forever. The future
			// completes with the body that was posted.
			CompletableFuture<String> posted = CompletableFuture.supplyAsync(() -> answer(endpoint,
					String.format(ENVELOPE, "<Root><Entity id='ent1'><Instance><Attribute id='att2'>cap</Attribute></Instance></Entity></Root>")));
			String url = System.getenv("TEST_PG_URL"), user = System.getenv("TEST_PG_USER"), password = System.getenv("TEST_PG_PASSWORD");
			try {
				web.generate();
				try (GeneratedApplication application = new GeneratedApplication(web.output)) {
					// Two rows, oid 1 'pen' and oid 2 'ink'; the key condition below picks oid 1,
					// so the exported document must hold pen and not ink.
					application.sql(url, user, password, "CREATE TABLE " + web.table + " (oid INTEGER PRIMARY KEY, name VARCHAR(50))",
							"INSERT INTO " + web.table + " VALUES (1, 'pen'), (2, 'ink')");
					try {
						String base = application.serve();
						// XML Out's document of the chosen product posted by Request-Response, whose answer XML In stores
						assertEquals(302, send(application, HttpRequest.newBuilder(URI.create(base + "/xou1.do?xou1.kcond2=1"))).statusCode());
						// Whitespace between tags is dropped so the contains check ignores
						// indentation, e.g. "<a>\n  <b>" becomes "<a><b>".
						String document = posted.get(60, TimeUnit.SECONDS).replaceAll(">\\s+<", "><");
						assertTrue(document, document.contains("<Instance><Attribute id=\"att1\">1</Attribute><Attribute id=\"att2\">pen</Attribute></Instance>")
								&& !document.contains("ink"));
						List<?> rows = (List<?>) application.page("page1", new HashMap<String, String>()).get("inu1");
						// Index 2 is the third row, after pen and ink: the one XML In made from
						// the endpoint's answer, whose att2 was cap.
						assertEquals("cap", ((Map<?, ?>) rows.get(2)).get("name"));
						// the port: its Response unit answers, its Error Response unit faults with its parameter, a Response unit sends
						// Hierarchical XML Out's document; the WSDL's address
						String echo = soap(application, base, "<m:echo xmlns:m='urn:shop'><item>tea</item></m:echo>").body();
						assertTrue(echo, echo.contains("<soapenv:Body><m:echoResponse xmlns:m=\"urn:shop\"><item>tea</item></m:echoResponse></soapenv:Body>"));
						String fault = soap(application, base, "<m:refuse xmlns:m='urn:shop'><reason>late</reason></m:refuse>").body();
						assertTrue(fault, fault.contains("<soapenv:Fault>") && fault.contains("<detail><reason>late</reason></detail>"));
						String list = soap(application, base, "<m:list xmlns:m='urn:shop'/>").body();
						// The cap check passes only because the import above has already run.
						assertTrue(list, list.contains("<Product><Instance><oid>1</oid><name>pen</name></Instance>") && list.contains("<name>cap</name>"));
						String wsdl = send(application, HttpRequest.newBuilder(URI.create(base + "/wsdl.do"))).body();
						// (the port of the address is the plug-in's httpPort, 80 unless the deployment sets it: left out)
						assertTrue(wsdl, wsdl.contains("<soap:address location=\"" + base.replaceFirst(":[0-9]+$", "") + "/pt1.do\"/>")
								|| wsdl.contains("<soap:address location=\"" + base + "/pt1.do\"/>"));
					} finally {
						application.sql(url, user, password, "DROP TABLE " + web.table);
					}
				}
			} finally {
				web.close();
			}
		}
	}

	private static HttpResponse<String> send(GeneratedApplication application, HttpRequest.Builder request) throws Exception {
		// Uses the application's own client and reads the whole body as a String.
		return application.client().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> soap(GeneratedApplication application, String base, String body) throws Exception {
		// Every port call is a POST of a full envelope to /pt1.do with a text/xml content type.
		return send(application, HttpRequest.newBuilder(URI.create(base + "/pt1.do")).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(String.format(ENVELOPE, body))));
	}

	/** Answers the endpoint's first request with the envelope: the body it was posted. */
	@SuppressWarnings("deprecation")
	private static String answer(ServerSocket endpoint, String envelope) {
		// Blocks until the first connection and serves only that one; the socket is closed on
		// return.
		try (Socket socket = endpoint.accept()) {
			// readLine of DataInputStream is deprecated, hence the suppression; the header lines
			// here are plain ASCII.
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = 0;
			// Header lines are read up to the blank line that ends them; if the stream ends first,
			// readLine gives null, isEmpty throws, and the catch rethrows.
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				// The match ignores case and substring(15) skips the 15 characters of
				// "content-length:", so "Content-Length: 240" gives 240. The last such header
				// wins, and with none the body is 0 bytes.
				length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
			}
			byte[] body = new byte[length];
			// Reads exactly that many bytes, waiting until all have arrived; an early end of
			// stream throws.
			in.readFully(body);
			byte[] answer = envelope.getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			// Content-Length counts UTF-8 bytes, not characters; Connection: close tells the
			// client not to reuse the socket.
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(answer);
			out.flush();
			return new String(body, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// The Supplier cannot throw checked exceptions, so they are wrapped; the future then
			// completes exceptionally and posted.get throws ExecutionException.
			throw new IllegalStateException(e);
		}
	}
}
