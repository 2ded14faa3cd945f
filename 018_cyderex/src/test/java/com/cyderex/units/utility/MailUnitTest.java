/*
 * Runs the mail unit against an SMTP catcher in the same process and parses what it captured back
 * into mail messages. The constructor opens a loopback server socket on a free port and starts a
 * daemon thread running serve. The test writes descriptors that name that port, executes the unit
 * through a DefaultRTXManager that reads them, and reads each captured DATA block as a
 * MimeMessage. The catcher thread and the test thread share the received list and touch it only
 * while holding its monitor. tearDown closes the socket, which makes the waiting accept throw and
 * ends the catcher.
 */
package com.cyderex.units.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.units.utility.rtx.beans.MailUnitBean;

/**
 * The mail unit sends one mail per 'to' value through the SMTP server its descriptor names, each with its own
 * placeholder values; a small SMTP catcher on 127.0.0.1 keeps what arrives.
 */
public class MailUnitTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final ServerSocket smtp;
	/**
	 * One entry per DATA block, in the order the blocks arrive. The catcher adds to it and the
	 * test reads it, both while synchronized on the list.
	 */
	private final List<String> received = new ArrayList<>();

	public MailUnitTest() throws Exception {
		// Port 0 lets the system pick a free port, which the SMTPServer descriptor reads back
		// through getLocalPort. The socket is bound to loopback only, with a backlog of 5.
		smtp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread catcher = new Thread(this::serve);
		// A daemon thread, so a catcher still blocked in accept or readLine can't keep the JVM
		// running.
		catcher.setDaemon(true);
		catcher.start();
	}

	@After
	public void tearDown() throws Exception {
		// Closing makes the pending accept throw, and serve's outer catch then ends the thread.
		smtp.close();
	}

	@Test
	public void eachRecipientGetsItsOwnSubjectAndBody() throws Exception {
		write("_model", "<Model/>");
		write("smtp1", "<SMTPServer host='127.0.0.1' port='" + smtp.getLocalPort() + "' defaultFrom='app@example.org'/>");
		write("mail", "<Unit class='com.cyderex.units.utility.rtx.MailUnitService'><MailUnit smtpServerId='smtp1'>"
			+ "<SubjectTemplate>Order $$no$$</SubjectTemplate><BodyTemplate>Dear $$who$$, order $$no$$ ships.</BodyTemplate>"
			+ "<PlaceHolders><PlaceHolder name='no'/><PlaceHolder name='who'>customer</PlaceHolder></PlaceHolders></MailUnit></Unit>");
		// The loader resolves descriptor paths against the temporary folder and returns null for
		// any file that wasn't written, so only the four descriptors above exist.
		DefaultRTXManager rtx = new DefaultRTXManager(new HashMap(), path -> {
			File f = new File(tmp.getRoot(), path);
			return f.isFile() ? new FileInputStream(f) : null;
		}, tmp.getRoot().getPath());
		// Array values give one mail per index. Index 0 is to ann with no 7. Index 1 is to two
		// addresses joined by "; " with no 8. "who" is missing from the context, so the
		// placeholder's default "customer" fills it.
		Map ctx = new HashMap(Map.of("mail.to", new String[] {"ann@example.org", "bob@example.org; cy@example.org"},
			"mail.no", new String[] {"7", "8"}));
		MailUnitBean bean = (MailUnitBean) ((RTXOperationUnitService) rtx.getService("mail")).execute(ctx, new HashMap());
		// Stopped before the checks, which need only the returned bean and the captured list.
		rtx.stop();

		assertEquals("success", bean.getResultCode());
		// One reason slot per mail; null means that mail was sent.
		assertArrayEquals(new String[] {null, null}, bean.getFailureReasons());
		// Holding the list's monitor keeps the catcher from adding while the test reads.
		synchronized (received) {
			assertEquals(2, received.size());
			MimeMessage first = message(0), second = message(1);
			assertEquals("Order 7", first.getSubject());
			assertEquals("Order 8", second.getSubject());
			assertEquals("app@example.org", first.getFrom()[0].toString());
			assertEquals("[ann@example.org]", java.util.Arrays.toString(first.getAllRecipients()));
			// The second 'to' value, split at ';', gives two recipients in a single mail.
			assertEquals("[bob@example.org, cy@example.org]", java.util.Arrays.toString(second.getAllRecipients()));
			// The body is the first part of a multipart message; "who" took its default and "no"
			// took index 1's value.
			assertEquals("Dear customer, order 8 ships.", ((MimeMultipart) second.getContent()).getBodyPart(0).getContent());
		}
	}

	private MimeMessage message(int i) throws Exception {
		// ISO-8859-1 maps each char to exactly one byte, so this gives back the bytes the catcher
		// decoded with the same charset.
		return new MimeMessage(Session.getInstance(new Properties()),
			new ByteArrayInputStream(received.get(i).getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** Answers one SMTP client at a time and keeps each message's DATA. */
	private void serve() {
		try {
			while (true) {
				// One client at a time: the next accept happens only after QUIT or the end of the
				// stream, and try-with-resources closes each socket.
				try (Socket s = smtp.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
					out.write("220 catcher\r\n");
					out.flush();
					for (String line; (line = in.readLine()) != null;) {
						// The verb is the first four characters in upper case, e.g. "ehlo x" gives
						// "EHLO". Lines shorter than four characters, such as ".", are compared
						// whole.
						String verb = line.length() < 4 ? line : line.substring(0, 4).toUpperCase();
						if (verb.equals("DATA")) {
							out.write("354 go on\r\n");
							out.flush();
							StringBuilder data = new StringBuilder();
							// Collects lines up to a lone "." and restores CRLF on each. A leading
							// doubled dot loses one dot, e.g. "..x" becomes ".x".
							for (String l; !".".equals(l = in.readLine());) data.append(l.startsWith("..") ? l.substring(1) : l).append("\r\n");
							synchronized (received) { received.add(data.toString()); }
						}
						// Every command except QUIT gets 250. After DATA, this same reply
						// acknowledges the end of the message.
						out.write(verb.equals("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
						out.flush();
						// Leaving the inner loop closes the socket and returns to accept for the
						// next client.
						if (verb.equals("QUIT")) break;
					}
				}
			}
		} catch (Exception closed) {
			// the test is over
		}
	}

	/**
	 * Each descriptor goes to WEB-INF/descr/<id>.xml under the temporary root; mkdirs creates that
	 * folder on the first write.
	 */
	private void write(String id, String text) throws Exception {
		File f = new File(tmp.getRoot(), "WEB-INF/descr/" + id + ".xml");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
