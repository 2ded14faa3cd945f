/*
 * Mails a copy of the platform log when lines added since the last check contain the package text.
 * checkLogFile reads the whole log and keeps the size and line count of the previous check in the
 * LOG_FILE_CHECK dialog settings section. It scans only the newer lines and calls sendLogFile at
 * most once per check. sendLogFile collects host and product details, attaches a timestamped copy
 * of the log and sends it through an authenticated STARTTLS SMTP session. It then deletes the
 * copy. isEnabled is a separate gate that checkLogFile never consults itself.
 */
package com.cyderex.ide.ui;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.ProductUtils;
import com.cyderex.commons.startup.SerialTypeHelper;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.MFDebugHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * Scans the platform log for new lines that mention "com.cyderex." and mails a copy of the log
 * when one is found. Every failure is swallowed and printed only in debug mode.
 */
final class LogFileCheckHelper {

	/**
	 * Both keys are stored before they are compared, so even a check that stops early records the
	 * current size and line count for the next one.
	 */
	static final void checkLogFile() {
		try {
			File logFile = Platform.getLogFileLocation().toFile();
			if (!logFile.exists()) {
				return;
			}
			List<String> lines = Files.readLines(logFile, Charsets.UTF_8);
			if (lines == null || lines.isEmpty()) {
				return;
			}
			IDialogSettings settings = WRUIPlugin.getDefault().retrieveDialogSettings("LOG_FILE_CHECK");
			// 1) compare the log file size with the one of the previous check and stop if nothing
			// was written since then (the first check sets lastSize=0)
			long lastSize = 0;
			try {
				// getLong throws when the key is missing or not numeric, and the empty catch
				// leaves 0. Math.max also turns a stored negative value into 0.
				lastSize = Math.max(lastSize, settings.getLong("lastSize"));
			} catch (Throwable exception) {
			}
			long newSize = logFile.length();
			settings.put("lastSize", newSize);
			// Only an unchanged size stops here. A log that shrank, for example after being
			// replaced, still goes on to the line scan.
			if (lastSize == newSize) {
				return;
			}
			// 2) now do a plain text analysis of the new log lines: if text "com.cyderex."
			// is present, send the log file
			int lastLogLine = 0;
			try {
				lastLogLine = Math.max(lastLogLine, settings.getInt("lastLogLine"));
			} catch (Throwable exception) {
			}
			int linesCount = lines.size();
			settings.put("lastLogLine", linesCount);
			// If the log has no more lines than last time, the scan restarts from the top. For
			// example, a stored count of 500 against a new count of 120 scans all 120 lines.
			if (lastLogLine >= linesCount) {
				lastLogLine = 0;
			}
			for (int i = lastLogLine; i < linesCount; i++) {
				String line = lines.get(i);
				// Lines that begin with the framework or command-line argument headers are never
				// treated as a match, even if they contain the package text.
				if (line.startsWith("Framework arguments:") || line.startsWith("Command-line arguments:")) {
					continue;
				}
				if (!line.contains("com.cyderex.")) {
					continue;
				}
				// The first matching line sends the whole file, not only the new lines, and ends
				// the check.
				sendLogFile(logFile);
				return;
			}
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Each step has its own catch. A failed host lookup or name read keeps the default text, and a
	 * failed session or message build returns without sending.
	 */
	private static void sendLogFile(File logFile) {
		String hostName = "Uknown host name";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
		String name = "?";
		try {
			name = SerialTypeHelper.readCurrentNameAndSerial().first;
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
		String editionLabel = WRUIStartupPlugin.EDITION_ID.label;
		String version = ProductUtils.getVersion();
		String buildId = ProductUtils.getBuildId();
		// Integer division truncates, so a 5,000-byte log is reported as 4 KB.
		String logFileSize = Long.toString(logFile.length() / 1024);
		// the mail server's account (the sender too) is a setting like its host and port below
		String user = System.getProperty("wr.user.feedback.smtp.user", PasswordHelper.decrypt("d3WyDJVIr7RterJ0jP9zB46j"));
		String psw = System.getProperty("wr.user.feedback.smtp.password", PasswordHelper.decrypt("MDAwMA=="));
		String from = user;
		String subject = "CydeRex error log from '" + hostName + "'    V. " + version + "_" + buildId + "   "
				+ logFileSize + " KB";
		String body = "Usename: " + name + //
				"\nHostName: " + hostName + //
				"\nEdition: " + editionLabel + //
				"\nVersion: " + version + //
				"\nBuildId: " + buildId;
		// normalize the attachment name
		String newName = hostName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Every character that is not a letter or digit becomes an underscore. For example, host
		// dev-pc.lan becomes dev_pc_lan, and the separator inside the timestamp pattern also
		// becomes an underscore.
		char[] chars = newName.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (!Character.isLetterOrDigit(ch)) {
				chars[i] = '_';
			}
		}
		boolean removeSentFile = false;
		// The copy is written next to the log. If copying fails, the log itself is attached and
		// removeSentFile stays false, so the log is never deleted below.
		File attachfile = new File(logFile.getParentFile(), new String(chars) + ".log");
		try {
			FileUtils.copyFile(logFile, attachfile);
			removeSentFile = true;
		} catch (Throwable exception) {
			attachfile = logFile;
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
		// the mail server: the system properties wr.user.feedback.smtp.host, .port, .user and .password (a start names
		// this machine's)
		String smtpServer = System.getProperty("wr.user.feedback.smtp.host", "smtp.mail.example");
		Session session = null;
		try {
			session = buildSession(smtpServer, System.getProperty("wr.user.feedback.smtp.port", "25"));
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
		if (session == null) {
			return;
		}
		MimeMessage msg = null;
		try {
			msg = buildMimeMessage(session, from, subject, body, "log-reports@mail.example", attachfile);
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
		if (msg == null) {
			return;
		}
		try {
			sendEmail(session, smtpServer, user, psw, msg);
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
		try {
			// Runs whether or not the send succeeded, because sendEmail handles its own errors and
			// never throws back here.
			if (removeSentFile && !attachfile.equals(logFile)) {
				attachfile.delete();
			}
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Authentication, STARTTLS and server identity checking are all switched on. No authenticator
	 * is given because the user and password are passed at connect time in sendEmail.
	 */
	private static final Session buildSession(String smtpServer, String port) {
		Properties properties = new Properties();
		properties.put("mail.smtp.port", port);
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.ssl.checkserveridentity", "true");
		properties.put("mail.smtp.host", smtpServer);
		return Session.getInstance(properties, null);
	}

	private static MimeMessage buildMimeMessage(Session session, final String from, String subject, String body, String to,
			File attachfile) throws MessagingException, IOException {
		MimeMessage msg = null;
		// extend the MimeMessage class and override the 'updateHeaders()' method in order to set
		// the Message-ID and Date headers
		msg = new MimeMessage(session) {

			@Override
			protected void updateHeaders() throws MessagingException {
				super.updateHeaders();
				setHeader("Message-ID", getUniqueMessageIDValue(from));
				setHeader("Date", DateUtil.formatDate(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz"));
			}
		};
		// The structure is a mixed multipart whose first part wraps a related multipart holding
		// the text. The log attachment follows, and only when the file exists.
		Multipart multipart = new MimeMultipart("mixed");
		msg.setContent(multipart);
		MimeMultipart nestedRelatedMultipart = new MimeMultipart("related");
		MimeBodyPart relatedBodyPart = new MimeBodyPart();
		relatedBodyPart.setContent(nestedRelatedMultipart);
		multipart.addBodyPart(relatedBodyPart);
		if (attachfile != null && attachfile.isFile()) {
			MimeBodyPart attachBodyPart = new MimeBodyPart();
			attachBodyPart.attachFile(attachfile);
			attachBodyPart.setFileName(attachfile.getName());
			multipart.addBodyPart(attachBodyPart);
		}
		// The text part is added to the related multipart while still empty, and its content is
		// set once the addresses and subject are in place.
		BodyPart bodyPart = new MimeBodyPart();
		nestedRelatedMultipart.addBodyPart(bodyPart);
		msg.setFrom(new InternetAddress(from));
		msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		msg.setSubject(subject);
		// A body counts as HTML only if it contains the html tag in any letter case. The body
		// built in sendLogFile never does, so it is sent as plain text.
		if (body.toLowerCase().contains("<html>")) {
			bodyPart.setContent(body, "text/html; charset=UTF-8");
		} else {
			bodyPart.setContent(body, "text/plain");
		}
		return msg;
	}

	/**
	 * The thread's context class loader is swapped for the mail library's own loader and restored
	 * in finally, so the caller's loader comes back even when sending fails. Every send error is
	 * caught here, and closing the transport is attempted afterwards.
	 */
	private static final void sendEmail(Session session, String smtpServer, String user, String psw, MimeMessage msg) {
		Transport transport = null;
		// JavaMail finds its content handlers (its META-INF/mailcap) through the context class loader: in the IDE that
		// is its own bundle's
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			transport = session.getTransport("smtp");
			transport.connect(smtpServer, user, psw);
			// saveChanges triggers the overridden updateHeaders, so the custom Message-ID and Date
			// are set just before sending.
			msg.saveChanges();
			transport.sendMessage(msg, msg.getAllRecipients());
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
			try {
				if (transport != null) {
					transport.close();
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Keeps only the text between angle brackets when both appear, so an address like Log <a@b>
	 * gives a@b. The id is then the current milliseconds, a dot and that address, prefixed with
	 * the String hashCode of that text, which may be negative. An example result is
	 * <-123.1700000000000.a@b>.
	 */
	private static final String getUniqueMessageIDValue(String from) {
		if (StringUtils.isBlank(from)) {
			throw new IllegalArgumentException("The 'FROM' mail address has not been provided");
		}
		if (from.indexOf("<") != -1 && from.indexOf(">") != -1) {
			from = StringUtils.substringBetween(from, "<", ">").trim();
		}
		String messageId = Long.toString(System.currentTimeMillis()) + "." + from;
		messageId = messageId.hashCode() + "." + messageId;
		return "<" + messageId + ">";
	}

	/**
	 * The checks run in order. The wr.user.feedback property set to true wins, then debug mode.
	 * Otherwise only the Enterprise edition qualifies, and only with one of three fixed registered
	 * names. Any exception yields false.
	 */
	static boolean isEnabled() {
		try {
			if ("true".equals(System.getProperty("wr.user.feedback"))) {
				return true;
			}
			if (MFDebugHelper.ENABLED) {
				return true;
			}
			if (WRUIStartupPlugin.EDITION_ID != WRUIStartupPlugin.EditionId.Enterprise) {
				return false;
			}
			String user = SerialTypeHelper.readCurrentNameAndSerial().first;
			if (StringUtils.isBlank(user)) {
				return false;
			}
			if (user.equals("CydeRex - Enterprise")) {
				return true;
			}
			if (user.equals("CydeRex Servizi e Soluzioni")) {
				return true;
			}
			if (user.equals("CydeRex - Customer Services")) {
				return true;
			}
			return false;
		} catch (Throwable exception) {
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
			return false;
		}
	}

}
