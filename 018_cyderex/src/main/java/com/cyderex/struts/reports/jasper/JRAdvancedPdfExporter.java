/*
 * Extends the JasperReports PDF exporter so that, while hyperlinks are written, reference links to
 * PDF files are resolved to local files and collected. setHyperlinkInfo writes the normal link,
 * then adds any resolved file to filesToEmbed. resolve tries a File stored under the reference in
 * the session, then in the servlet context, then the reference as a file path, and finally as a
 * path inside the web application. The list fills as the export runs, so it is complete only after
 * the export.
 */
package com.cyderex.struts.reports.jasper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;

import com.lowagie.text.Chunk;

/**
 * PDF exporter of the report tag that also collects the PDF files the report links to (reference
 * hyperlinks ending with ".pdf"), so that ReportTag appends their pages to the exported report.
 * A reference is resolved as a report key kept in the session or application (a File), else as
 * a file path (as written by ReportTag.writeBLOBFilePath), else as a path of the web application.
 * References that resolve to no existing file are left as plain links.
 */
public class JRAdvancedPdfExporter extends JRPdfExporter {

	private final PageContext pageContext;

	/**
	 * Files in the order first linked; contains uses File.equals, so the same path linked twice is
	 * kept once.
	 */
	private final List filesToEmbed = new ArrayList();

	public JRAdvancedPdfExporter(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	/** The linked PDF files, in the order of their first link, each once. */
	public List getFilesToEmbed() {
		// Returns the live list, not a copy.
		return filesToEmbed;
	}

	protected void setHyperlinkInfo(Chunk chunk, JRPrintHyperlink link) {
		super.setHyperlinkInfo(chunk, link);
		// a text without a hyperlink has none
		if (link != null && link.getHyperlinkTypeValue() == HyperlinkTypeEnum.REFERENCE) {
			String reference = link.getHyperlinkReference();
			// Case-insensitive, so "Annex.PDF" is collected too.
			if (reference != null
					&& reference.toLowerCase().endsWith(".pdf")) {
				File file = resolve(reference);
				if (file != null && !filesToEmbed.contains(file)) {
					filesToEmbed.add(file);
				}
			}
		}
	}

	private File resolve(String reference) {
		// When the page has no session, the session lookup is skipped.
		Object value = pageContext.getSession() == null ? null : pageContext
				.getSession().getAttribute(reference);
		ServletContext application = pageContext.getServletContext();
		// A session attribute that isn't a File falls through to the application attribute of the
		// same name.
		if (!(value instanceof File)) {
			value = application.getAttribute(reference);
		}
		File file = value instanceof File ? (File) value : null;
		if (file == null) {
			// A "file:" prefix is stripped, so "file:/tmp/a.pdf" becomes "/tmp/a.pdf"; any other
			// form is used as given.
			String path = reference.startsWith("file:") ? reference
					.substring(5) : reference;
			file = new File(path);
			if (!file.isFile()) {
				// Not a file on disk: the path is taken relative to the web application root with
				// a leading slash added, so "docs/a.pdf" becomes "/docs/a.pdf". getRealPath
				// returns null when it can't map the path.
				String realPath = application.getRealPath(path
						.startsWith("/") ? path : "/" + path);
				file = realPath == null ? null : new File(realPath);
			}
		}
		// Only existing regular files are returned; a directory or missing file gives null, and
		// the link stays plain.
		return file != null && file.isFile() ? file : null;
	}
}
