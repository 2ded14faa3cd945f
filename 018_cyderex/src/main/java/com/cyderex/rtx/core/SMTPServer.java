/*
 * Reads an SMTP server descriptor, builds a javax.mail Session from it, and hands out MailMessage
 * builders bound to that session. The constructor reads the descriptor through the service's
 * manager, merges host, port, SSL, descriptor properties and caller properties in that order, and
 * adds an Authenticator when a username is given. A MailMessage collects sender, recipients,
 * subject, body and attachments on a MimeMessage and sends it with Transport.send, with the
 * server's defaultFrom filling in a missing sender. A rejected send becomes a SendFailedException
 * carrying the invalid addresses.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * An SMTP server of the model, described by "WEB-INF/descr/&lt;server id&gt;.xml":
 *
 * <pre>
 * &lt;SMTPServer host="mail.example.org" port="25" username="" password="" defaultFrom="app@example.org" ssl="false"/&gt;
 * </pre>
 *
 * Further javax.mail properties come from the descriptor's Property children and from the
 * caller.
 */
public class SMTPServer {

	/** Sending failed; it names the addresses the server refused. */
	public static class SendFailedException extends RTXException {
		private static final long serialVersionUID = 1L;

		/**
		 * Never null: empty when the mail exception names no invalid addresses.
		 */
		private final List invalidAddresses;

		SendFailedException(javax.mail.SendFailedException e) {
			super(e.getMessage(), e);
			invalidAddresses = new ArrayList();
			if (e.getInvalidAddresses() != null) {
				invalidAddresses.addAll(Arrays.asList(e.getInvalidAddresses()));
			}
		}

		public List getInvalidAddresses() {
			return invalidAddresses;
		}
	}

	/** A mail being written. */
	public class MailMessage {
		private final MimeMessage message;
		private final MimeMultipart multipart;
		private final boolean html;
		private final String encoding;

		MailMessage(boolean multipart, boolean html, String encoding) {
			this.message = new MimeMessage(session);
			// Null marks a plain text mail: the body is set straight on the message and
			// attachments are refused.
			this.multipart = multipart ? new MimeMultipart() : null;
			this.html = html;
			// A null encoding means UTF-8 for subject and body.
			this.encoding = encoding == null ? "UTF-8" : encoding;
		}

		public MailMessage setFrom(String address) throws RTXException {
			try {
				// The strict flag makes InternetAddress reject addresses that break RFC 822
				// syntax, which surfaces as an RTXException naming the address.
				message.setFrom(new InternetAddress(address, true));
			} catch (MessagingException e) {
				throw new RTXException("Invalid sender " + address, e);
			}
			return this;
		}

		private MailMessage add(Message.RecipientType type, String address) throws RTXException {
			try {
				// Recipients accumulate; each call adds one more of the given type.
				message.addRecipient(type, new InternetAddress(address, true));
			} catch (MessagingException e) {
				throw new RTXException("Invalid address " + address, e);
			}
			return this;
		}

		public MailMessage addTo(String address) throws RTXException {
			return add(Message.RecipientType.TO, address);
		}

		public MailMessage addCC(String address) throws RTXException {
			return add(Message.RecipientType.CC, address);
		}

		public MailMessage addBCC(String address) throws RTXException {
			return add(Message.RecipientType.BCC, address);
		}

		public MailMessage setSubject(String subject) throws RTXException {
			try {
				message.setSubject(subject, encoding);
			} catch (MessagingException e) {
				throw new RTXException(e);
			}
			return this;
		}

		public MailMessage setBody(String body, Map context) throws RTXException {
			try {
				String subtype = html ? "html" : "plain";
				if (multipart == null) {
					// For a text mail, each call replaces the whole content.
					message.setText(body, encoding, subtype);
				} else {
					MimeBodyPart part = new MimeBodyPart();
					part.setText(body, encoding, subtype);
					// The body goes in at index 0, so it stays the first part even when
					// attachments were added earlier; each call adds another part.
					multipart.addBodyPart(part, 0);
				}
			} catch (MessagingException e) {
				throw new RTXException(e);
			}
			return this;
		}

		public MailMessage addAttachment(RTXBLOBData blob, Map context) throws RTXException {
			if (multipart == null) {
				throw new RTXException("A text mail has no attachments");
			}
			InputStream in = null;
			try {
				in = blob.openFileInputStream();
				MimeBodyPart part = new MimeBodyPart();
				// The whole attachment is read into memory and always labelled
				// application/octet-stream, with the blob's name as file name.
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(IOUtils.toByteArray(in), "application/octet-stream")));
				part.setFileName(blob.getName());
				multipart.addBodyPart(part);
			} catch (IOException e) {
				throw new RTXException("Could not read attachment " + blob.getName(), e);
			} catch (MessagingException e) {
				throw new RTXException(e);
			} finally {
				// Runs on success and failure; closeQuietly also accepts the null left when
				// opening the stream fails.
				IOUtils.closeQuietly(in);
			}
			return this;
		}

		public void send() throws RTXException {
			try {
				// defaultFrom is used only when no sender was set, and it is parsed without the
				// strict check.
				if (message.getFrom() == null && defaultFrom != null) {
					message.setFrom(new InternetAddress(defaultFrom));
				}
				if (multipart != null) {
					// The multipart is attached only now, so every part added before send is
					// included.
					message.setContent(multipart);
				}
				// Updates the headers derived from the content before the message goes out.
				message.saveChanges();
				Transport.send(message);
			} catch (javax.mail.SendFailedException e) {
				throw new SendFailedException(e);
			} catch (MessagingException e) {
				throw new RTXException("Could not send the mail", e);
			}
		}
	}

	private final Session session;

	private final String defaultFrom;

	public SMTPServer(String serverId, Map properties, RTXService service) throws RTXException {
		Element descr = read(serverId, service);
		Properties props = new Properties();
		String host = descr.attributeValue("host");
		// Later steps may overwrite these: descriptor Property children first, then the caller's
		// properties, so the caller has the final say.
		if (host != null) props.setProperty("mail.smtp.host", host);
		if (descr.attributeValue("port") != null) props.setProperty("mail.smtp.port", descr.attributeValue("port"));
		boolean ssl = "true".equals(descr.attributeValue("ssl"));
		if (ssl) props.setProperty("mail.smtp.ssl.enable", "true");
		for (Iterator it = descr.elements("Property").iterator(); it.hasNext();) {
			Element p = (Element) it.next();
			// A Property without a value attribute sets an empty string.
			props.setProperty(p.attributeValue("name"), p.attributeValue("value", ""));
		}
		if (properties != null) {
			for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				// Keys and values go through String.valueOf, so a null value becomes the string
				// "null".
				props.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
		}
		final String user = descr.attributeValue("username");
		final String password = descr.attributeValue("password");
		Authenticator auth = null;
		// Authentication is turned on only for a non-empty username; the password is passed as
		// read, even if null.
		if (user != null && user.length() > 0) {
			props.setProperty("mail.smtp.auth", "true");
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		// Session.getInstance makes a new session for each server object rather than a shared
		// default one.
		this.session = Session.getInstance(props, auth);
		this.defaultFrom = descr.attributeValue("defaultFrom");
	}

	private static Element read(String serverId, RTXService service) throws RTXException {
		InputStream in = null;
		try {
			in = service.getManager().getResourceStream("WEB-INF/descr/" + serverId + ".xml");
			if (in == null) {
				throw new RTXException("SMTP server '" + serverId + "' not found");
			}
			Document doc = new SAXReader().read(in);
			return doc.getRootElement();
		} catch (IOException e) {
			throw new RTXException("Could not read SMTP server '" + serverId + "'", e);
		} catch (DocumentException e) {
			throw new RTXException("Could not read SMTP server '" + serverId + "'", e);
		} finally {
			// The stream is closed whether parsing succeeds or fails.
			IOUtils.closeQuietly(in);
		}
	}

	public String getDefaultFrom() {
		return defaultFrom;
	}

	public boolean isValidInternetAddress(String address) {
		if (address == null) {
			return false;
		}
		try {
			// A null address gives false; otherwise both strict parsing and validate must pass.
			new InternetAddress(address, true).validate();
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	/** A multipart HTML mail in UTF-8. */
	public MailMessage createNewMailMessage() {
		// Same as createNewMailMessage(true, null): multipart, HTML, UTF-8.
		return createNewMailMessage(true, null);
	}

	/** A multipart mail (body and attachments). */
	public MailMessage createNewMailMessage(boolean html, String encoding) {
		return new MailMessage(true, html, encoding);
	}

	/** A plain text mail without attachments. */
	public MailMessage createNewTextMailMessage(String encoding) {
		return new MailMessage(false, false, encoding);
	}
}
