/*
 * Turns the XML written by the tag's body into a JasperReports report and hands the result to the
 * page or the client. doStartTag buffers the body, and doAfterBody parses it and picks a localized
 * template. It then fills and exports the report as PDF, RTF or XLS into a temp file and stores
 * that file under a random key in the session and the application context. The file then goes to a
 * merge list, a page variable or a redirect. For PDF, linked files found by the exporter are
 * appended afterwards, and BLOB temp files from writeBLOBFilePath are deleted once the export
 * ends.
 */
package com.cyderex.struts.reports.jasper;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A JSP tag that executes a report using the JasperReports API.
 */
public class ReportTag extends BodyTagSupport {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(ReportTag.class);
	/**
	 * Template file name, looked up under WEB-INF/descr/ with locale suffixes inserted before its
	 * extension.
	 */
	private String template;
	/**
	 * Alternate template used only when the body XML has no element below its root; when null, the
	 * main template is always used.
	 */
	private String noResultTemplate;
	/**
	 * Output type: "pdf" and "rtf" pick those exporters, any other value exports XLS; it is also
	 * the temp file and report name extension.
	 */
	private String type;

	public ReportTag() {
	}

	/**
	 * Buffering makes the body output land in a BodyContent, which doAfterBody reads back as the
	 * report's XML data.
	 */
	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Runs once per tag, since it returns SKIP_BODY. The steps run in order: parse the body,
	 * choose the template, set the parameters, export, publish, then clean up. PDF embedding runs
	 * only after the finally block has closed the output stream.
	 */
	public int doAfterBody() throws JspException {
		HttpServletResponse response = (HttpServletResponse) this.pageContext
				.getResponse();
		HttpSession session = this.pageContext.getSession();
		ServletContext servletContext = session.getServletContext();
		RTXManager mgr = (RTXManager) servletContext
				.getAttribute("com.cyderex.struts.RTX");
		HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext
				.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
		LOG.debug("Report tag session id: " + session.getId());
		InputStream jasperStream = null;
		OutputStream tempFileStream = null;
		List pdfFilesToEmbed = null;
		File tempFile = null;
		try {
			// get input data
			Document dataDoc = null;
			BodyContent bodyContent = this.getBodyContent();
			try {
				// Any parse error is wrapped in a JspException, so malformed body XML stops the
				// tag before any file is created.
				dataDoc = JRXmlUtils.parse(new InputSource(bodyContent
						.getReader()));
			} catch (JRException e) {
				throw new JspException(e);
			}
			// The body is cleared only after parsing, so the raw XML is never written to the page.
			bodyContent.clearBody();

			// create output stream
			tempFile = File.createTempFile("wr-report", new StringBuffer(".")
					.append(this.type).toString());
			// The empty temp file is created and registered with the request helper before
			// anything is written, and the exporters later fill it.
			requestHelper.registerVirtualFile(tempFile, session);
			try {
				tempFileStream = new FileOutputStream(tempFile);
			} catch (IOException e) {
				throw new JspException(
						new StringBuffer(
								"Could not open an output stream on file: ")
								.append(tempFile).toString());
			}

			// open jasper template
			String lang = null;
			String country = null;
			// Language and country come from the session context map; either may be null, and
			// getTemplateStream then skips the suffixed lookups that need it.
			Map sessionCtx = (Map) session
					.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			if (sessionCtx != null) {
				lang = (String) sessionCtx.get("LanguageISOCtxParam");
				country = (String) sessionCtx.get("CountryISOCtxParam");
			}
			// A null stream from getTemplateStream means no variant was found, so the tag fails
			// and names the requested template.
			if (this.noResultTemplateRequired(dataDoc)) {
				jasperStream = this.getTemplateStream(this.noResultTemplate,
						lang, country, mgr);
				if (jasperStream == null) {
					throw new JspException(
							new StringBuffer(
									"Could not open an input stream for the template 'descr/")
									.append(this.noResultTemplate).append("'")
									.toString());
				}
			} else {
				jasperStream = this.getTemplateStream(this.template, lang,
						country, mgr);
				if (jasperStream == null) {
					throw new JspException(
							new StringBuffer(
									"Could not open an input stream for the template 'descr/")
									.append(this.template).append("'")
									.toString());
				}
			}

			// set report parameters
			Map params = new HashMap();
			// ObjectUtils.toString turns a missing property into "", which is why the checks below
			// compare against "". With reportDirectory set to /opt/reports, SUBREPORT_DIR becomes
			// /opt/reports/ on a Unix system. Otherwise it is WEB-INF/descr/ under the manager's
			// work directory or the web application root.
			String explicitWorkDir = ObjectUtils.toString(mgr
					.getConfigurationProperties().get("workDirectory"));
			String reportDir = ObjectUtils.toString(mgr
					.getConfigurationProperties().get("reportDirectory"));
			if (!reportDir.equals("")) {
				params.put("SUBREPORT_DIR", new StringBuffer(String
						.valueOf(reportDir)).append(File.separatorChar)
						.toString());
			} else {
				if (explicitWorkDir.equals("")) {
					params.put("SUBREPORT_DIR", new StringBuffer(String
							.valueOf(mgr.getWorkDirectory())).append(
							File.separatorChar).append("WEB-INF").append(
							File.separatorChar).append("descr").append(
							File.separatorChar).toString());
				} else {
					// This branch is taken only when workDirectory is configured. It prefers the
					// container's real root path and falls back to the manager's work directory
					// when getRealPath returns null.
					String realPath = servletContext.getRealPath("/");
					if (realPath != null) {
						params.put("SUBREPORT_DIR", new StringBuffer(String
								.valueOf(realPath)).append(File.separatorChar)
								.append("WEB-INF").append(File.separatorChar)
								.append("descr").append(File.separatorChar)
								.toString());
					} else {
						params.put("SUBREPORT_DIR", new StringBuffer(String
								.valueOf(mgr.getWorkDirectory())).append(
								File.separatorChar).append("WEB-INF").append(
								File.separatorChar).append("descr").append(
								File.separatorChar).toString());
					}
				}
			}
			// When reportLocale is set it is used twice, as the REPORT_LOCALE parameter and as the
			// data source locale in each branch below.
			String reportLocale = ObjectUtils.toString(mgr
					.getConfigurationProperties().get("reportLocale"));
			if (!reportLocale.equals("")) {
				params.put("REPORT_LOCALE", LocaleUtils.toLocale(reportLocale));
			}
			// BASE_URI comes from a page attribute set elsewhere and is passed as-is, possibly
			// null.
			params.put("BASE_URI", pageContext.getAttribute("wrBaseURI"));

			// generate the report
			if ("pdf".equals(this.type)) {
				try {
					// Each /Report element of the parsed body becomes one record of the data
					// source.
					JRXmlDataSource dataSource = new JRXmlDataSource(dataDoc,
							"/Report");
					if (!reportLocale.equals("")) {
						dataSource
							.setLocale(LocaleUtils.toLocale(reportLocale));
					}
					JasperPrint print = JasperFillManager.fillReport(
							jasperStream, params, dataSource);
					JRAdvancedPdfExporter exporter = new JRAdvancedPdfExporter(
							pageContext);
					exporter.setParameter(JRExporterParameter.JASPER_PRINT,
							print);
					exporter.setParameter(JRExporterParameter.OUTPUT_STREAM,
							tempFileStream);
					exporter.exportReport();
					// The PDF exporter collects the files to append, and this list is used after
					// the finally block.
					pdfFilesToEmbed = exporter.getFilesToEmbed();
				} catch (JRException e) {
					throw new JspException(e);
				}
			} else if ("rtf".equals(this.type)) {
				try {
					JRXmlDataSource dataSource = new JRXmlDataSource(dataDoc,
							"/Report");
					if (!reportLocale.equals("")) {
						dataSource
							.setLocale(LocaleUtils.toLocale(reportLocale));
					}
					JasperPrint jasperPrint = JasperFillManager.fillReport(
							jasperStream, params, dataSource);
					JRRtfExporter rtfExporter = new JRRtfExporter();
					rtfExporter.setParameter(JRExporterParameter.JASPER_PRINT,
							jasperPrint);
					rtfExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,
							tempFileStream);
					rtfExporter.exportReport();
				} catch (JRException e) {
					throw new JspException(e);
				}
			} else {
				try {
					JRXmlDataSource dataSource = new JRXmlDataSource(dataDoc,
							"/Report");
					if (!reportLocale.equals("")) {
						dataSource
							.setLocale(LocaleUtils.toLocale(reportLocale));
					}
					JasperPrint print = JasperFillManager.fillReport(
							jasperStream, params, dataSource);
					// Any type other than pdf or rtf ends here. The flags keep all pages on one
					// sheet, detect numeric cell types, drop the white background and remove empty
					// rows.
					JRXlsExporter exporterXLS = new JRXlsExporter();
					exporterXLS.setParameter(JRExporterParameter.JASPER_PRINT,
							print);
					exporterXLS.setParameter(JRExporterParameter.OUTPUT_STREAM,
							tempFileStream);
					exporterXLS.setParameter(
							JRXlsAbstractExporterParameter.IS_ONE_PAGE_PER_SHEET,
							Boolean.FALSE);
					exporterXLS.setParameter(
							JRXlsAbstractExporterParameter.IS_DETECT_CELL_TYPE,
							Boolean.TRUE);
					exporterXLS
							.setParameter(
									JRXlsAbstractExporterParameter.IS_WHITE_PAGE_BACKGROUND,
									Boolean.FALSE);
					exporterXLS
							.setParameter(
									JRXlsAbstractExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS,
									Boolean.TRUE);
					exporterXLS.exportReport();
				} catch (JRException e) {
					throw new JspException(e);
				}
			}

			// publish the report file under a unique key
			String key;
			// Keys look like wr-report/482913/Sales.pdf. The loop draws a new random number until
			// neither the session nor the application context holds the key.
			Random random = new SecureRandom();
			do {
				key = new StringBuffer("wr-report/").append(
						Math.abs(random.nextInt())).append("/").append(
						this.getReportFileName(dataDoc, this.type)).toString();
			} while (session.getAttribute(key) != null
					|| servletContext.getAttribute(key) != null);
			// The same key maps to the file in both scopes, so it can be resolved through either
			// one.
			session.setAttribute(key, tempFile);
			servletContext.setAttribute(key, tempFile);
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();
			// If another component has put a merge list on the request, the file is only added to
			// it, and no variable or redirect is produced.
			List reports = (List) request
					.getAttribute("com.cyderex.struts.MERGE_REPORT_LIST");
			if (reports == null) {
				// With an id attribute, the key is exposed as a page variable instead of
				// redirecting, and the page decides how to use it.
				if (this.getId() != null) {
					LOG.debug("Writing context variable " + this.getId());
					this.pageContext.setAttribute(this.getId(), key);
				} else {
					LOG.debug("Redirecting to report servlet");
					// Without URL fragments the redirect target is the relative key; with them it
					// is prefixed with the absolute context URL.
					if (mgr.getModelService().useURLFragments()) {
						key = new StringBuffer().append(
								requestHelper.getAbsoluteURLContext(
										servletContext, request)).append("/")
								.append(key).toString();
					}
					response.sendRedirect(response.encodeRedirectURL(key));
				}
			} else {
				LOG
						.debug("Update the request attributes with the report file path");
				reports.add(tempFile);
			}
		} catch (Throwable e) {
			// Every failure, including the JspExceptions thrown above, is logged and rethrown
			// wrapped in a new JspException, and the finally block still runs.
			LOG.error("Unable to build the report", e);
			throw new JspException(e);
		} finally {
			if (jasperStream != null) {
				try {
					jasperStream.close();
				} catch (IOException e) {
				}
			}
			// Closing here flushes the export to disk, which embedPDFs needs because it copies and
			// then rewrites this file.
			if (tempFileStream != null) {
				try {
					tempFileStream.flush();
					tempFileStream.close();
				} catch (IOException e) {
				}
			}
			// delete tmp files used for blob objects included in the report
			List tempBLOBFilesToDelete = (List) this.pageContext
					.getAttribute("com.cyderex.struts.TEMP_BLOB_REPORT_FILES");
			// The temp BLOB files are deleted in every case, success or failure, once the fill and
			// export step is over.
			if (tempBLOBFilesToDelete != null) {
				Iterator i = tempBLOBFilesToDelete.iterator();
				while (i.hasNext()) {
					File file = (File) i.next();
					file.delete();
				}
			}
		}

		// embed eventual linked pdf files
		if (pdfFilesToEmbed != null && !pdfFilesToEmbed.isEmpty()
				&& tempFile != null && tempFile.exists() && tempFile.isFile()) {
			// Embedding needs a non-empty list and an existing regular file; RTF and XLS never set
			// the list, so they skip this step.
			this.embedPDFs(tempFile, pdfFilesToEmbed);
		}
		// SKIP_BODY stops the body from being evaluated again.
		return SKIP_BODY;
	}

	/**
	 * Searches only direct children of the root for a non-empty ReportFileName and ensures it ends
	 * with the type. For type pdf, "Sales" becomes "Sales.pdf" and "Sales.pdf" stays as it is.
	 * With no such element, or only empty ones, the result is "Report.pdf".
	 */
	private String getReportFileName(Document dataDoc, String type) {
		String title;
		Element rootElem = dataDoc.getDocumentElement();
		if (rootElem != null) {
			NodeList children = rootElem.getChildNodes();
			int size = children.getLength();
			for (int i = 0; i < size; i++) {
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element elem = (Element) child;
					if ("ReportFileName".equals(elem.getTagName())) {
						title = getText(elem);
						if (!title.equals("")) {
							if (title.endsWith(new StringBuffer(".")
									.append(type).toString())) {
								return title;
							}
							return new StringBuffer(String.valueOf(title))
									.append(".").append(type).toString();
						}
					}
				}
			}
		}
		return new StringBuffer("Report.").append(type).toString();
	}

	/**
	 * Joins only the direct text-node children, so text inside nested elements and CDATA sections
	 * is ignored; an element without text gives "".
	 */
	public static String getText(Element elem) {
		NodeList children = elem.getChildNodes();
		int size = children.getLength();
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < size; i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}

	/**
	 * Rewrites tempFile in place as a concatenation. The exported report comes first, followed by
	 * each embedded PDF in list order.
	 */
	private void embedPDFs(File tempFile, List pdfFilesToEmbed)
			throws JspException {
		File tempFile2 = null;
		OutputStream tempFileStream = null;
		try {
			tempFile2 = File.createTempFile("wr-report", new StringBuffer(".")
					.append(this.type).toString());
			tempFile2.deleteOnExit();
			// The copy preserves the exported report, because opening tempFile for output below
			// truncates it.
			FileUtils.copyFile(tempFile, tempFile2);
			try {
				// tempFile is reopened for output here, which empties it before the merged pages
				// are written.
				tempFileStream = new FileOutputStream(tempFile);
			} catch (IOException e) {
				throw new JspException(
						new StringBuffer(
								"Could not open an output stream on file: ")
								.append(tempFile).toString());
			}
			// The copy goes first, so the report's own pages come before the embedded files.
			List files = new ArrayList(pdfFilesToEmbed.size() + 1);
			files.add(tempFile2);
			files.addAll(pdfFilesToEmbed);

			// Create a document object
			com.lowagie.text.Document document = new com.lowagie.text.Document();

			// Create a PdfCopyObject
			PdfCopy writer = new PdfCopy(document, tempFileStream);

			// Open the document
			document.open();

			// Create a reader
			int pageOffset = 0;
			Iterator i = files.iterator();
			while (i.hasNext()) {
				InputStream in = null;
				File file = (File) i.next();
				try {
					in = new BufferedInputStream(new FileInputStream(file));
					PdfReader reader = new PdfReader(in);
					reader.consolidateNamedDestinations();
					int n = reader.getNumberOfPages();
					pageOffset += n;
					// PdfReader numbers pages from 1, so j is incremented before use, giving 1
					// through n.
					for (int j = 0; j < n;) {
						j++;
						// Add the page to the destination pdf
						PdfImportedPage importedPage = writer.getImportedPage(
								reader, j);
						writer.addPage(importedPage);
					}
				} catch (IOException e) {
					// A file that cannot be read is logged and skipped, and the merge continues
					// with the remaining files.
					LOG.error(new StringBuffer(
							"Unable to embed PDF file: ").append(
							file.getAbsolutePath()).toString(), e);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}

			// Close the document
			document.close();
		} catch (DocumentException e) {
			throw new JspException(e);
		} catch (IOException e) {
			throw new JspException(e);
		} finally {
			IOUtils.closeQuietly(tempFileStream);
			// The copy is removed whether or not the merge succeeded.
			if (tempFile2 != null) {
				tempFile2.delete();
			}
		}
	}

	/**
	 * Resolves a template under WEB-INF/descr/ from the most specific name to the least. For
	 * "invoice.jasper" with en and US, it tries invoice_en_US.jasper, then invoice_en.jasper, then
	 * invoice.jasper. IOExceptions and missing resources both fall through to the next candidate,
	 * and the method returns null when none is found.
	 */
	private InputStream getTemplateStream(String baseName, String lang,
			String country, RTXManager mgr) {
		// The extension split needs a dot; a name without one yields null even if such a resource
		// exists.
		int index = baseName.lastIndexOf(".");
		if (index == -1) {
			return null;
		}
		String name = baseName.substring(0, index);
		String ext = baseName.substring(index);
		InputStream inStream = null;
		if (lang != null && country != null) {
			try {
				inStream = mgr.getResourceStream(new StringBuffer(
						"WEB-INF/descr/").append(name).append('_').append(lang)
						.append('_').append(country).append(ext).toString());
				if (inStream != null) {
					return inStream;
				}
			} catch (IOException e) {
			}
		}
		if (lang != null) {
			try {
				inStream = mgr.getResourceStream(new StringBuffer(
						"WEB-INF/descr/").append(name).append('_').append(lang)
						.append(ext).toString());
				if (inStream != null) {
					return inStream;
				}
			} catch (IOException e) {
			}
		}
		// The unsuffixed base name is the last candidate, and a null or failing lookup here ends
		// the search with null.
		try {
			inStream = mgr.getResourceStream(new StringBuffer("WEB-INF/descr/")
					.append(baseName).toString());
			if (inStream == null) {
				return null;
			}
			return inStream;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns true only when a no-result template is configured and the document has no root, or
	 * no element anywhere below it. For example, <Report/> or <Report>text</Report> both qualify.
	 */
	private boolean noResultTemplateRequired(Document dataDoc) {
		if (this.noResultTemplate == null) {
			return false;
		}
		Element root = dataDoc.getDocumentElement();
		if (root == null) {
			return true;
		}
		// "*" matches descendants at every depth, so one nested element anywhere is enough to keep
		// the main template.
		if (root.getElementsByTagName("*").getLength() == 0) {
			return true;
		}
		return false;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setNoResultTemplate(String noResultTemplate) {
		this.noResultTemplate = noResultTemplate;
	}

	/**
	 * Writes the XML-escaped absolute path of the BLOB found in the page attribute blobAttrName.
	 * Database BLOBs are first copied to a temp file, which doAfterBody deletes later. Nothing is
	 * written when the attribute is absent, and failures are only logged at debug level.
	 */
	public static void writeBLOBFilePath(PageContext pageContext,
			String blobAttrName) {
		ServletContext application = pageContext.getServletContext();
		RTXManager rtx = (RTXManager) application
				.getAttribute("com.cyderex.struts.RTX");
		try {
			RTXBLOBService blobService = rtx.getBLOBService();
			RTXBLOBData blobData = (RTXBLOBData) pageContext.getAttribute(blobAttrName);
			File file = null;
			if (blobData != null) {
				// A database BLOB is written to a new temp file. Its path is recorded in the
				// page-scoped list before writing, so doAfterBody deletes it even when writing
				// fails.
				if (blobData.isDB()) {
					file = File.createTempFile("wr-report-blob", new StringBuffer(
							".").append(blobData.getExtension()).toString());
					// deleteOnExit also removes the file at JVM exit if the tag cleanup never
					// runs.
					file.deleteOnExit();
					List tempBLOBFilesToDelete = (List) pageContext
							.getAttribute("com.cyderex.struts.TEMP_BLOB_REPORT_FILES");
					if (tempBLOBFilesToDelete == null) {
						tempBLOBFilesToDelete = new ArrayList();
						pageContext
								.setAttribute(
										"com.cyderex.struts.TEMP_BLOB_REPORT_FILES",
										tempBLOBFilesToDelete);
					}
					tempBLOBFilesToDelete.add(file);
					blobService.writeBLOB(blobData, file);	
				} else if (blobData.fileExists()) {
					// A BLOB stored as a file is not copied; the service resolves its existing
					// path, which is never added to the deletion list.
					file = blobService.getFile(blobData.toString());
				}
				// The path is escaped because it is written into the tag body, which doAfterBody
				// parses as XML.
				pageContext.getOut().write(StringEscapeUtils.escapeXml(file
						.getAbsolutePath()));
			}
		} catch (Throwable e) {
			LOG.debug(new StringBuffer(
					"Unable to create temp BLOB file: ").append(
					pageContext.getAttribute(blobAttrName)).toString());		
		}
	}
}
