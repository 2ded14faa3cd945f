/*
 * Sends one mail per entry of the unit's 'to' parameter through a configured SMTP server and
 * reports per-mail outcomes in a MailUnitBean. The constructor reads everything static from the
 * MailUnit descriptor: server id and properties, format flags, the subject template, the body
 * template (from a resource file or inline), placeholder defaults and attachment definitions.
 * execute then reads this unit's parameters from the operation context under keys of the form id
 * plus suffix, checks their counts, and for each mail builds the message, fills $$name$$
 * placeholders in subject and body, adds attachments and sends. A parameter with several values is
 * taken by mail index, while a single value is shared by every mail.
 */
package com.cyderex.units.utility.rtx;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.units.utility.rtx.beans.MailUnitBean;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Element;

public class MailUnitService extends AbstractService implements
		RTXOperationUnitService {
	/**
	 * Private fields
	 */
	private SMTPServer smtpServer;
	private boolean htmlFormat = false;
	private boolean noMultipart;
	private String encoding;
	private String subjectTemplate;
	private String bodyTemplate;
	private String templateEncoding;
	/**
	 * Placeholder name mapped to its descriptor element, whose text is the default value when the
	 * context gives none.
	 */
	private Map placeHolders;
	/**
	 * Attachment elements, each read by its name and policy attributes in addAttachments and
	 * checkParameterCounts.
	 */
	private List attachments;

	public MailUnitService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		Element mailUnit = DescriptorHelper.getChild(descr, "MailUnit", true,
				this);
		String smtpServerId = mailUnit.valueOf("@smtpServerId");
		// A blank server id fails construction, so smtpServer is never built without one.
		if (StringUtils.isBlank(smtpServerId))
			throw new RTXException("Invalid SMTP server");

		Map properties = new HashMap();
		for (Iterator propertyIterator = descr
				.selectNodes("MailUnit/Property").iterator(); propertyIterator
				.hasNext();) {
			Element prop = (Element) propertyIterator.next();
			// Missing name or value attributes become empty strings, and a repeated name keeps the
			// last value.
			properties.put(prop.attributeValue("name", ""), prop
					.attributeValue("value", ""));
		}

		this.smtpServer = new SMTPServer(smtpServerId, properties, this);
		// An empty encoding attribute is stored as null rather than as an empty string.
		this.encoding = StringUtils.defaultIfEmpty(mailUnit
				.valueOf("@encoding"), null);
		// Any format other than HTML, compared ignoring case, gives plain-text messages.
		this.htmlFormat = "HTML".equalsIgnoreCase(mailUnit
				.valueOf("@format"));
		this.noMultipart = "true".equalsIgnoreCase(mailUnit
				.valueOf("@noMultipart"));

		// Templates
		this.subjectTemplate = mailUnit.valueOf("SubjectTemplate");
		// Must be set before loadTemplate is called below, because loadTemplate reads
		// templateEncoding.
		templateEncoding = mailUnit.attributeValue("templateEncoding");

		this.bodyTemplate = loadTemplate(mailUnit.valueOf("@template"));
		if (bodyTemplate != null) {
			// Only a body loaded from a file gets ${...} variable substitution from the manager's
			// properties, and this happens once here, not per mail.
			StrSubstitutor substitutor = new StrSubstitutor(mgr.getVariableProperties());
			bodyTemplate = substitutor.replace(bodyTemplate);
		} else {
			// With no template file the inline BodyTemplate text is used as is.
			this.bodyTemplate = mailUnit.valueOf("BodyTemplate");
		}

		// Placeholders
		this.placeHolders = new HashMap();
		for (Iterator placeHolderIterator = mailUnit.selectNodes(
				"PlaceHolders/PlaceHolder").iterator(); placeHolderIterator
				.hasNext();) {
			Element placeHolder = (Element) placeHolderIterator.next();
			placeHolders.put(placeHolder.valueOf("@name"), placeHolder);
		}

		// Attachments
		this.attachments = mailUnit.selectNodes("Attachments/Attachment");
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		MailUnitBean bean = new MailUnitBean();
		bean.setResultCode("success");

		// Get destinations
		String[] toAddresses = BeanHelper.asStringArray(operationContext
				.get(new StringBuffer().append(getId()).append(".to")
						.toString()));

		// CC / BCC / FROM addresses
		// Preparing CC
		String[] ccAddresses = BeanHelper.asStringArray(operationContext
				.get(new StringBuffer().append(getId()).append(".cc")
						.toString()));
		// Preparing BCC
		String[] bccAddresses = BeanHelper.asStringArray(operationContext
				.get(new StringBuffer().append(getId()).append(".bcc")
						.toString()));

		// Preparing FROM
		String[] fromAddresses = BeanHelper.asStringArray(operationContext
				.get(new StringBuffer().append(getId()).append(".from")
						.toString()));
		// Zero or one 'from' values means one sender for all mails: that value, or the server
		// default when it is empty, is repeated once per 'to' entry. For example, three 'to'
		// entries and no 'from' give three copies of the default sender.
		if (fromAddresses.length == 0 || fromAddresses.length == 1) {
			String from = BeanHelper
					.asString(operationContext.get(new StringBuffer().append(
							getId()).append(".from").toString()));
			from = StringUtils.defaultIfEmpty(from, smtpServer
					.getDefaultFrom());
			// An invalid sender stops the whole run before any mail is sent.
			if (!smtpServer.isValidInternetAddress(from)) {
				bean.addInvalidAddress(from);
				getLog().error(new StringBuffer().append("Invalid 'FROM' address '")
						.append(from).append("'").toString());
				bean.setResultCode("error");
				return bean;
			}
			fromAddresses = new String[toAddresses.length];
			Arrays.fill(fromAddresses, 0, fromAddresses.length, from);
		}

		// 'from' and 'to' are paired by index, so a 'from' list of any other length ends the run
		// with an error.
		if (fromAddresses.length != toAddresses.length) {
			logError(new StringBuffer().append("Size of 'from'(").append(
					fromAddresses.length).append(") and 'to'(").append(
					toAddresses.length).append(") addresses must be the same")
					.toString(), null);
			bean.setResultCode("error");
			return bean;
		}
		logDebug(new StringBuffer().append("Preparing to send '").append(
				toAddresses.length).append("' mails").toString());

		// Check basic placeholder and attachments
		if (!checkParameterCounts(toAddresses.length, operationContext)) {
			bean.setResultCode("error");
			return bean;
		}

		// Each mail is handled on its own: a failure is recorded and the loop moves on. Every path
		// through the body adds exactly one failure reason, with null meaning sent, so reasons
		// line up with the 'to' entries.
		for (int i = 0; i < toAddresses.length; i++) {
			try {
				SMTPServer.MailMessage msg = null;
				if (noMultipart) {
					msg = smtpServer.createNewTextMailMessage(encoding)
							.setFrom(fromAddresses[i]);
				} else {
					msg = smtpServer.createNewMailMessage(htmlFormat, encoding)
							.setFrom(fromAddresses[i]);
				}
				
				Set invalidAddresses = new HashSet();
				invalidAddresses.addAll(setTo(msg, toAddresses[i]));
				invalidAddresses.addAll(setCC(msg, ccAddresses, false));
				// CC and BCC lists are applied in full to every mail, not by index.
				invalidAddresses.addAll(setCC(msg, bccAddresses, true));

				// Any rejected recipient skips this mail instead of sending it to only part of its
				// recipients.
				if (!invalidAddresses.isEmpty()) {
					String failure = new StringBuffer().append(
							"Unable to set recipient addresses : ").append(
							ArrayUtils.toString(invalidAddresses.toArray()))
							.toString();
					bean.addFailureReason(failure);
				} else {
					// Setting subject
					setSubject(msg, i, operationContext, bean);
					// Setting mail message body
					setBody(msg, i, operationContext, bean);
					// Setting attachements
					addAttachments(msg, i, operationContext);

					logDebug(new StringBuffer().append("Sending mail nr.")
							.append(i + 1).toString());
					msg.send();
					bean.addFailureReason(null);
				}
			} catch (Throwable e) {
				logError(new StringBuffer().append(
						"An exception occurred sending the  mail[").append(i)
						.append("] to ").append(toAddresses[i]).toString(), e);
				// When the send itself fails, the recipients the server rejected are added to the
				// bean's invalid addresses.
				if ((Object) e instanceof SMTPServer.SendFailedException) {
					SMTPServer.SendFailedException sendFailed = (SMTPServer.SendFailedException) (Object) e;
					for (Iterator iterator = sendFailed.getInvalidAddresses()
							.iterator(); iterator.hasNext();) {
						bean.addInvalidAddress(ObjectUtils.toString(iterator
								.next()));
					}
				}
				bean.addFailureReason(e.getMessage());
			}
		}
		return bean;
	}

	public void dispose() {
	}

	/**
	 * Splits one 'to' entry on commas and semicolons, so "a@x; b@y" adds two recipients, each
	 * trimmed. Addresses the message rejects are returned rather than thrown.
	 */
	private Set setTo(SMTPServer.MailMessage msg, String to) {
		Set invalidAddresses = new HashSet();
		// Adding TO address(es)
		for (StringTokenizer st = new StringTokenizer(to, ",;"); st
				.hasMoreTokens();) {
			String address = st.nextToken().trim();
			logDebug(new StringBuffer().append("Adding 'TO' address: ")
					.append(address).toString());
			try {
				msg.addTo(address);
			} catch (Exception e) {
				invalidAddresses.add(address);
			}
		}
		return invalidAddresses;
	}

	/**
	 * Blank entries are skipped. Each other entry is split on commas and semicolons like 'to', and
	 * the flag picks BCC or CC. Rejected addresses are returned.
	 */
	protected Set setCC(SMTPServer.MailMessage msg, String[] addresses,
			boolean bcc) {
		Set invalidAddresses = new HashSet();
		for (int i = 0; i < addresses.length; i++)
			if (!StringUtils.isBlank(addresses[i])) {
				for (StringTokenizer st = new StringTokenizer(addresses[i],
						",;"); st.hasMoreTokens();) {
					String address = st.nextToken().trim();
					logDebug(new StringBuffer().append("Adding '").append(
							bcc ? "BCC" : "CC").append("' address: ").append(
							address).toString());
					try {
						if (bcc)
							msg.addBCC(address);
						else
							msg.addCC(address);
					} catch (Exception e) {
						invalidAddresses.add(address);
					}
				}
			}
		return invalidAddresses;
	}

	/**
	 * The subject text is chosen per mail, then placeholders are filled, then it is stored on the
	 * message and recorded in the bean.
	 */
	protected void setSubject(SMTPServer.MailMessage msg, int mailIndex,
			Map operationContext, MailUnitBean bean) throws RTXException {
		logDebug("Setting mail subject");
		String subject = getSubjectTemplate(mailIndex, operationContext);
		subject = fillPlaceHolders(subject, mailIndex, operationContext);
		msg.setSubject(subject.toString());
		bean.addSubject(subject);
	}

	/**
	 * Same order as setSubject. The operation context is also passed to the message when the body
	 * is set.
	 */
	protected void setBody(SMTPServer.MailMessage msg, int mailIndex,
			Map operationContext, MailUnitBean bean) throws RTXException {
		logDebug("Setting mail body");
		String body = getBodyTemplate(mailIndex, operationContext);
		body = fillPlaceHolders(body, mailIndex, operationContext);
		msg.setBody(body, operationContext);
		bean.addBody(body);
	}

	protected void addAttachments(SMTPServer.MailMessage msg, int mailIndex,
			Map operationContext) throws RTXException {
		// Text-only messages never carry attachments, even when attachment parameters are present.
		if (attachments == null || attachments.isEmpty() || noMultipart)
			return;
		logDebug("Setting mail attachements");

		for (Iterator iter = attachments.iterator(); iter.hasNext();) {
			Element attachment = (Element) iter.next();
			boolean isOneToOne = "oneToOne".equals(attachment
					.valueOf("@policy"));
			Object[] blobs = BeanHelper.asObjectArray(operationContext
					.get(new StringBuffer().append(getId()).append(".").append(
							attachment.valueOf("@name")).toString()));
			// An attachment with no value in the context is skipped for this mail.
			if (ArrayUtils.isEmpty(blobs))
				continue;
			// oneToOne picks one blob per mail by index. With mails 0..2 and blobs [a,b,c], mail 1
			// gets b. Any other policy attaches every blob to every mail.
			if (isOneToOne) {
				// a single value is shared by all mails
				RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(
						blobs.length == 1 ? blobs[0] : blobs[mailIndex],
						getManager());
				msg.addAttachment(blobData, operationContext);
			} else {
				for (int i = 0; i < blobs.length; i++) {
					RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(blobs[i],
							getManager());
					msg.addAttachment(blobData, operationContext);
				}
			}
		}
	}

	/**
	 * A blank path returns null, which the constructor takes as "no file" and uses the inline body
	 * instead. Without a templateEncoding, IOUtils reads with the platform default charset. Read
	 * failures are wrapped in RTXException and the stream is always closed.
	 */
	protected String loadTemplate(String templateFilePath) throws RTXException {
		if (StringUtils.isBlank(templateFilePath))
			return null;

		String template = null;

		InputStream in = null;
		try {
			in = this.getManager().getResourceStream(templateFilePath);
			if (StringUtils.isBlank(templateEncoding))
				template = IOUtils.toString(in);
			else
				template = IOUtils.toString(in, templateEncoding);
		} catch (Exception e) {
			throw new RTXException(new StringBuffer().append(
					"An error occurred reading the body template '").append(
					templateFilePath).append("'").toString(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return template;
	}

	protected String getSubjectTemplate(int index, Map operationContext)
			throws RTXException {
		// A subject given in the context overrides the configured one: a single value is shared,
		// otherwise the value at this mail's index is used.
		Object[] templates = BeanHelper.asObjectArray(operationContext
				.get(new StringBuffer().append(getId()).append(".subject")
						.toString()));
		if (ArrayUtils.isEmpty(templates))
			return subjectTemplate;

		Object template = null;
		if (templates.length == 1)
			template = templates[0];
		else
			template = templates[index];

		if (template instanceof String)
			return template.toString();
		// A BLOB subject is bound to the operation context before its content is read with the
		// template encoding. Any other value type yields an empty subject.
		if (template instanceof RTXBLOBData) {
			RTXBLOBData blobTemplate = (RTXBLOBData) template;
			blobTemplate.setTransaction(operationContext);

			InputStream in = null;
			try {
				in = blobTemplate.openFileInputStream();
				if (StringUtils.isBlank(templateEncoding))
					return IOUtils.toString(in);
				return IOUtils.toString(in, templateEncoding);
			} catch (Exception e) {
				throw new RTXException(new StringBuffer().append(
						"An error occurred reading the subject template '")
						.append(blobTemplate).append("'").toString(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return "";
	}

	protected String getBodyTemplate(int index, Map operationContext)
			throws RTXException {
		// Same selection as getSubjectTemplate but for the body. A context value here replaces
		// even a file template, which then gets no ${...} substitution.
		Object[] templates = BeanHelper.asObjectArray(operationContext
				.get(new StringBuffer().append(getId()).append(".body")
						.toString()));
		if (ArrayUtils.isEmpty(templates))
			return bodyTemplate;

		Object template = null;
		if (templates.length == 1)
			template = templates[0];
		else
			template = templates[index];

		if (template instanceof String)
			return template.toString();
		if (template instanceof RTXBLOBData) {
			RTXBLOBData blobTemplate = (RTXBLOBData) template;
			blobTemplate.setTransaction(operationContext);

			InputStream in = null;
			try {
				in = blobTemplate.openFileInputStream();
				if (StringUtils.isBlank(templateEncoding))
					return IOUtils.toString(in);
				return IOUtils.toString(in, templateEncoding);
			} catch (Exception e) {
				throw new RTXException(new StringBuffer().append(
						"An error occurred reading the body template '")
						.append(blobTemplate).append("'").toString(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return "";
	}

	/**
	 * With no placeholders configured the text is returned unchanged, so any $$name$$ markers stay
	 * in it.
	 */
	protected String fillPlaceHolders(String template, int mailIndex,
			Map operationContext) {
		if (placeHolders.isEmpty()) {
			return template;
		}

		// Text and names are made to alternate so that names fall at odd indexes. The leading "_"
		// keeps text at index 0 when the template starts with a marker, and "$$$$" becomes "$$_$$"
		// so adjacent markers still alternate: "$$a$$$$b$$" splits into "_", "a", "_", "b".
		String tokens[] = StringUtils.splitByWholeSeparator(new StringBuffer()
				.append("_").append(
						StringUtils.replace(template, "$$$$", "$$_$$"))
				.toString(), "$$");
		for (int i = 0; i < tokens.length; i++) {
			if (i % 2 != 0) {
				Element placeHolder = (Element) placeHolders.get(tokens[i]);

				// Unknown names are removed from the text, markers included.
				if (placeHolder == null)
					template = StringUtils.replace(template, new StringBuffer()
							.append("$$").append(tokens[i]).append("$$")
							.toString(), "");
				else {
					String[] values = BeanHelper.asStringArray(operationContext
							.get(new StringBuffer().append(getId()).append(".")
									.append(tokens[i]).toString()));
					String value = "";
					// Context values win over the descriptor default. Replacement covers every
					// occurrence of the marker, so a repeated name is filled once.
					if (!ArrayUtils.isEmpty(values)) {
						value = values.length != 1 ? values[mailIndex]
								: values[0];
					} else {
						value = placeHolder.valueOf(".");
					}
					template = StringUtils.replace(template, new StringBuffer()
							.append("$$").append(tokens[i]).append("$$")
							.toString(), StringUtils.defaultString(value, ""));
				}
			}
		}
		return template;
	}

	/**
	 * A single mail always passes, since every value list is then shared or taken at index 0.
	 * Otherwise each placeholder and each oneToOne attachment with more than one value must have
	 * exactly one value per mail. All mismatches are gathered into one log entry, for example
	 * "expected 3 items but was 2".
	 */
	protected boolean checkParameterCounts(int mailCount, Map operationContext) {
		if (mailCount <= 1)
			return true;

		boolean verified = true;
		StringBuffer failure = new StringBuffer();
		for (Iterator placeHolderIterator = placeHolders.values().iterator(); placeHolderIterator
				.hasNext();) {
			Element placeHolder = (Element) placeHolderIterator.next();
			String name = placeHolder.valueOf("@name");

			String[] values = BeanHelper.asStringArray(operationContext
					.get(new StringBuffer().append(getId()).append(".").append(
							name).toString()));
			if (values.length > 1 && values.length != mailCount) {
				verified = false;
				failure.append(new StringBuffer().append("Parameter ").append(
						name).append(": expected ").append(mailCount).append(
						" items but was ").append(values.length).append("\n")
						.toString());
			}
		}

		for (Iterator iter = attachments.iterator(); iter.hasNext();) {
			Element attachment = (Element) iter.next();
			// Attachments without the oneToOne policy attach every blob to every mail, so their
			// counts are not checked.
			if (!"oneToOne".equals(attachment.valueOf("@policy")))
				continue;

			String name = attachment.valueOf("@name");
			Object[] blobs = BeanHelper.asObjectArray(operationContext
					.get(new StringBuffer().append(getId()).append(".").append(
							name).toString()));
			if (blobs.length > 1 && blobs.length != mailCount) {
				verified = false;
				failure.append(new StringBuffer().append("Parameter ").append(
						name).append(": expected ").append(mailCount).append(
						" items but was ").append(blobs.length).append("\n")
						.toString());
			}
		}

		if (!verified) {
			String msg = new StringBuffer().append("Mails to send: ").append(
					mailCount).append("\n").append(failure.toString())
					.toString();
			logError(msg, null);
		}
		return verified;
	}
}
