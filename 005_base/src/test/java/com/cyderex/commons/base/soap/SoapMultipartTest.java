/*
 * Sends a multipart/related SOAP request to a local JDK HttpServer. The request holds a ping
 * element and a temporary file as a second part. The handler answers with status 500 and a
 * multipart reply: a SOAP fault part, then a plain-text part with a Content-ID. The test parses
 * the main part with SoapDocuments' factory and reads the fault through SoapDocuments helpers. It
 * then checks that the second part arrives as the only attachment.
 */
package com.cyderex.commons.base.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpResponseAttachment;
import com.cyderex.commons.base.http.HttpSender;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.junit.Test;

public class SoapMultipartTest {

	@Test
	public void soapRequestWithAttachmentGetsAMultipartFaultAndAttachmentBack() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers a multipart/related message: a SOAP fault telling what it received, and an attachment
		server.createContext("/soap", exchange -> {
			String request;
			try (InputStream in = exchange.getRequestBody()) {
				request = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
			}
			// Writes into the fault string the request's media type and whether the element and
			// the file's text arrived, so the reply checks how the request was assembled.
			String seen = exchange.getRequestHeaders().getFirst("Content-Type").split(";")[0] + " "
					+ request.contains("<m:ping xmlns:m=\"urn:test\">42</m:ping>") + " " + request.contains("attached!");
			String body = "--XYZ\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n"
					+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>"
					+ "<SOAP-ENV:Fault><faultstring>" + seen + "</faultstring><detail><why>no <b>pong</b></why></detail>"
					+ "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>\r\n"
					+ "--XYZ\r\nContent-Type: text/plain\r\nContent-ID: <log>\r\n\r\nlog text\r\n--XYZ--\r\n";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "multipart/related; type=\"text/xml\"; boundary=XYZ");
			exchange.sendResponseHeaders(500, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		File file = File.createTempFile("attachment", ".txt");
		try {
			Files.write(file.toPath(), "attached!".getBytes(StandardCharsets.UTF_8));
			// The handler looks for the exact text <m:ping xmlns:m="urn:test">42</m:ping>, so the
			// serialized request must declare the namespace on the element itself.
			Element ping = SoapDocuments.newRequest(QName.get("ping", "m", "urn:test"));
			ping.setText("42");
			HttpSender sender = new HttpSender.Builder(HttpSender.MethodType.MULTIPART_RELATED_POST)
					.uri("http://127.0.0.1:" + server.getAddress().getPort() + "/soap")
					.entity(ping.getDocument().asXML(), "text/xml", "UTF-8").parameter("file", file, "a.txt", "att1")
					.build();
			try (HttpResponse response = sender.send()) {
				assertEquals(500, response.getStatusCode());
				// Parsing with SoapDocuments' document factory gives the document that the
				// following helpers are given.
				Document answer = new SAXReader(SoapDocuments.getDocumentFactory())
						.read(new StringReader(response.getMessage().getBody()));
				Element fault = SoapDocuments.getFault(answer);
				assertEquals(fault, SoapDocuments.getFirstBodyChild(answer));
				// Matches what the handler saw: the media type before the first semicolon and true
				// for both contents.
				assertEquals("multipart/related true true", SoapDocuments.getFaultString(fault));
				// The detail holds "no <b>pong</b>", so the expected "no pong" is its text with
				// the inner markup dropped.
				assertEquals("no pong", SoapDocuments.getFaultDetail(fault));
				List<HttpResponseAttachment> attachments = response.getAttachments();
				assertEquals(1, attachments.size());
				// The Content-ID was sent as <log>; contains accepts it with or without the angle
				// brackets.
				assertTrue(attachments.get(0).getContentId().contains("log"));
			}
		} finally {
			// Runs even when an assertion fails, so neither the temp file nor the server outlives
			// the test.
			file.delete();
			server.stop(0);
		}
	}
}
