/*
 * Streams a report file, stored earlier as a File attribute in the session or the servlet context,
 * to the HTTP response. The path info picks the file: its suffix sets the content type, and
 * "wr-report/" plus the name forms the attribute key. Session attributes take precedence over
 * context ones, and any IOException is rethrown as a ServletException.
 */
package com.cyderex.struts.reports.jasper;

import com.cyderex.rtx.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/**
 * This servlet streams a generated report to the client. 
 * 
 */
public class ReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = LogFactory.getLog(ReportServlet.class);
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		FileInputStream fileInput = null;
		try {
			LOG.debug(new StringBuffer("Report servlet session id: ").append(request.getSession().getId()).toString());
			ServletOutputStream out = response.getOutputStream();
			String key = request.getPathInfo();
			if (key!=null) {
				// Strips one leading slash, so "/q1.pdf" becomes "q1.pdf".
				int begin = key.startsWith("/") ? 1 : 0;
				key = key.substring(begin);
			}
			if (key!=null) {
				if (key.endsWith(".pdf")) {
					response.setContentType("application/pdf");
				}
				else if (key.endsWith(".rtf")) {
					response.setContentType("application/rtf");
				}
				else if (key.endsWith(".xls")) {
					response.setContentType("application/vnd.ms-excel");
				}
				else 
					throw new ServletException("The key does not end with '.pdf' or '.xls'");
			}
			else {
				throw new ServletException("Unspecified key");
			}
            // For example, path info "/q1.xls" yields the key "wr-report/q1.xls", which is looked
            // up first in the session and then in the servlet context.
            key = new StringBuffer("wr-report/").append(key).toString();
			File report = (File) request.getSession().getAttribute(key);
			if (report==null) {
				report = (File) getServletContext().getAttribute(key);
				if (report==null) 
					throw new ServletException(new StringBuffer("The key '").append(key).append("' does not address a PDF or XLS report").toString());
			}
			fileInput = new FileInputStream(report);
			int size = (int) report.length();
			// The content length is set before anything is written, because headers must go out
			// before the body.
			response.setContentLength(size);
			byte buffer[] = new byte[2048];
			int n = 0;
			// Copies the file in chunks of at most 2048 bytes until read returns -1.
			while ((n=fileInput.read(buffer))!=-1) {
				out.write(buffer,0,n);
			}
			out.flush();
		} 
		catch (IOException e) {
			throw new ServletException(e);
		}
		finally {
			// Closes the input stream even after a failure, and ignores any error from close.
			if (fileInput!=null)
				try {
					fileInput.close();
				} 
				catch (IOException _ex) {}
		}
	}	
}
